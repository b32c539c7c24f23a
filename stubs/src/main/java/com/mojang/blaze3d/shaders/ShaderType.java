// Stand-in for the renderer's shader stages.
package com.mojang.blaze3d.shaders;

public enum ShaderType { VERTEX, FRAGMENT }
