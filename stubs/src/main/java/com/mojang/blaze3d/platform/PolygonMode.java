// Stand-in for the renderer's polygon fill modes.
package com.mojang.blaze3d.platform;

public enum PolygonMode { FILL, WIREFRAME }
