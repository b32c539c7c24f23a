package com.lowdragmc.photon.client.fx.timeline.property;

/** The value kind of a config field that a runtime binding exposes. */
public enum ConfigValueType { FLOAT, BOOL }
