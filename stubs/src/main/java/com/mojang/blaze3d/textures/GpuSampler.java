// Stand-in for a GPU sampler: its addressing and filters.
package com.mojang.blaze3d.textures;

public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter, boolean mipmaps) {}
