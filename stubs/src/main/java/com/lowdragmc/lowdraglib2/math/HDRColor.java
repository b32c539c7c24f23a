// Stand-in for the maker library's HDR colour: RGBA in [0, 1] and an intensity that scales the colour past 1.
package com.lowdragmc.lowdraglib2.math;

public record HDRColor(float r, float g, float b, float a, float intensity) {}
