package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.timeline.property.SpeedPropertyType;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Track whose animated property is a playback speed multiplier. */
@OnlyIn(Dist.CLIENT)
public class SpeedTrack extends AnimationTrack {
    public SpeedTrack() {
        // A speed multiplier of 1 plays at normal rate.
        float[] defaultValue = {1};
        properties().add(new AnimatedProperty(SpeedPropertyType.INSTANCE,
            defaultValue,
            AnimatedProperty.seedChannels(defaultValue),
            0,
            2));
    }

    @Override
    protected void copyExtra(Track target) {
        if (target instanceof SpeedTrack speed) {
            // Drops the default property the target's constructor added before the base copy runs.
            speed.properties().clear();
        }
        super.copyExtra(target);
    }

    public AnimatedProperty speedProperty() {
        return properties().isEmpty() ? null : properties().getFirst();
    }

    /** Instant multiplier, never negative. A track without a speed property leaves speed at 1. */
    public float sampleSpeed(double time) {
        var property = speedProperty();
        // Only the first channel is read, and negative samples clamp to 0.
        return property == null ? 1 : Math.max(0, property.sample(time)[0]);
    }
}
