package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.photon.client.fx.timeline.property.ConfigValueType;

import java.util.function.Function;

/**
 * A runtime value of an object kind, named by id and bound to a config field.
 */
public record RuntimeBinding(String id, String configName, ConfigValueType type,
                             Function<? super IFXObject, RuntimeValue<?>> getter) {}
