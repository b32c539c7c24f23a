package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.CurveConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Which number function kinds a field offers in the inspector, and their range. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NumberFunctionConfig {
    Class<?>[] types();

    float min() default -Float.MAX_VALUE;

    float max() default Float.MAX_VALUE;

    CurveConfig curveConfig() default @CurveConfig;
}
