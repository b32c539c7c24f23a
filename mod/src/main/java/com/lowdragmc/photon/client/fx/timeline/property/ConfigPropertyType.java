package com.lowdragmc.photon.client.fx.timeline.property;

/**
 * A property type that animates a config field of its target, named by the field's stored key.
 */
public interface ConfigPropertyType extends PropertyType {
    String storeKey();
}
