package com.lowdragmc.photon.client.gameobject.light;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.RuntimeValue;
import com.lowdragmc.photon.client.gameobject.emitter.data.ToggleGroup;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.HDRConstantColor;
import lombok.Getter;
import lombok.Setter;

/**
 * A light: a point, or a spot down its object's Y axis, with an HDR colour; intensity and range run over its
 * normalised age. Times are in ticks, angles in degrees.
 */
@Getter
@Setter
public class LightConfig implements IPersistedSerializable, IConfigurable {
    public enum Type { Point, Spot }

    /** The air the light lights, at a strength over its age. */
    @Getter
    @Setter
    public static class Volumetric extends ToggleGroup {
        @Persisted
        private NumberFunction strength = NumberFunction.constant(0.5f);
    }

    @Persisted
    @Configurable(name = "LightConfig.type")
    private Type type = Type.Point;
    @Persisted
    @Configurable(name = "LightConfig.looping")
    private boolean looping = true;
    @Persisted
    @Configurable(name = "LightConfig.lifetime")
    private int lifetime = 100;
    @Persisted
    private HDRConstantColor color = new HDRConstantColor();
    @Persisted
    private NumberFunction intensity = NumberFunction.constant(1);
    @Persisted
    private NumberFunction range = NumberFunction.constant(8);
    /** The size of the emitting surface: it softens the shadows. */
    @Persisted
    @Configurable(name = "LightConfig.sourceRadius")
    private float sourceRadius;
    /** How much the intensity flickers, 0 to 1. */
    @Persisted
    @Configurable(name = "LightConfig.flicker")
    private float flicker;
    @Persisted
    @Configurable(name = "LightConfig.castShadows")
    private boolean castShadows;
    @Persisted
    @Configurable(name = "LightConfig.innerAngle")
    private float innerAngle = 20;
    @Persisted
    @Configurable(name = "LightConfig.outerAngle")
    private float outerAngle = 30;
    @Persisted
    private final Volumetric volumetric = new Volumetric();

    /** The values a playing light reads, which may be set live without touching the config. */
    public static class Runtime {
        public final RuntimeValue<NumberFunction> intensity;
        public final RuntimeValue<NumberFunction> volumetricStrength;

        Runtime(LightConfig config) {
            intensity = new RuntimeValue<>(config::getIntensity);
            volumetricStrength = new RuntimeValue<>(() -> config.getVolumetric().getStrength());
        }
    }
}
