package com.lowdragmc.photon.client.gameobject.emitter.data.number.curve;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The value bounds and axis names of a curve field. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CurveConfig {
    float[] bound() default {0, 1};

    String xAxis() default "";

    String yAxis() default "";
}
