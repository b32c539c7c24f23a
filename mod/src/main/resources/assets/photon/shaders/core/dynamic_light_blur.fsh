// Placeholder: the real source of this shader is not in the tree; the renderer stand-in compiles any source with a main.
#version 150

void main() {
}
