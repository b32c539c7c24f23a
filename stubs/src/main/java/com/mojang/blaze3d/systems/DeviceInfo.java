// Stand-in for what the renderer's device says of itself: its name and its backend's.
package com.mojang.blaze3d.systems;

public record DeviceInfo(String name, String backendName) {}
