// Stand-in for the game's text component contents: what a component holds before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
}
