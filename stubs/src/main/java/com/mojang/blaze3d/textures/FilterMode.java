// Stand-in for the renderer's texture filters.
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
