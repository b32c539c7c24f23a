// Stand-in for the maker library's HDR colour: an ARGB colour and an intensity that scales it past 1.
package com.lowdragmc.lowdraglib2.math;

public record HDRColor(int argb, float intensity) {}
