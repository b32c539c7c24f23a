/*
 * A static registry of signal listeners. A playing timeline calls dispatch for each signal its
 * playhead crosses. Every registered listener gets the effect, channel, name, data and time, in
 * order of registration.
 */
package com.lowdragmc.photon.client.fx.timeline;

import com.lowdragmc.photon.client.fx.IEffectExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signal bus: a playing timeline sends each signal its playhead crosses to every listener.
 */
public final class PhotonSignals {
    /**
     * A copy-on-write list, so a listener may register or unregister from inside a dispatch. That
     * loop goes on over the list as it was when it started.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private PhotonSignals() {}

    @FunctionalInterface
    public interface Listener {
        void on(IEffectExecutor effect, String channel, String name, Object data, double time);
    }

    public static void register(Listener listener) { LISTENERS.add(listener); }

    public static void unregister(Listener listener) { LISTENERS.remove(listener); }

    static void dispatch(IEffectExecutor effect, String channel, String name, Object data, double time) {
        for (Listener listener : LISTENERS) listener.on(effect, channel, name, data, time);
    }
}
