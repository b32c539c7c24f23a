// Stand-in for the renderer's uniform kinds.
package com.mojang.blaze3d.shaders;

public enum UniformType { UNIFORM_BUFFER, TEXEL_BUFFER }
