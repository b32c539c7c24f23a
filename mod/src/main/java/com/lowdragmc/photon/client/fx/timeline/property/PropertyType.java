package com.lowdragmc.photon.client.fx.timeline.property;

import com.lowdragmc.photon.client.gameobject.IFXObject;
import org.jetbrains.annotations.Nullable;

/**
 * What an animated property drives on its track's target, named by a stable key.
 */
public interface PropertyType {
    String key();

    /** Applies a sampled value to the target. */
    void apply(IFXObject target, float[] value);

    @Nullable
    static PropertyType byKey(String key) {
        return switch (key) {
            case "transform.position" -> PositionPropertyType.INSTANCE;
            case "transform.rotation" -> RotationPropertyType.INSTANCE;
            case "transform.scale" -> ScalePropertyType.INSTANCE;
            case "speed" -> SpeedPropertyType.INSTANCE;
            default -> key.startsWith(ConfigPropertyType.PREFIX) ? new ConfigPropertyType(key.substring(ConfigPropertyType.PREFIX.length())) : null;
        };
    }
}
