package com.lowdragmc.photon.client.fx.timeline;

/**
 * A named mark on a signal track, sent to the {@link PhotonSignals} listeners when the playhead
 * crosses it.
 */
public record Signal(double time, String name) {}
