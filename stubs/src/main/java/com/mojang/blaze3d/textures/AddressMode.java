// Stand-in for the renderer's texture address modes.
package com.mojang.blaze3d.textures;

public enum AddressMode { REPEAT, CLAMP_TO_EDGE }
