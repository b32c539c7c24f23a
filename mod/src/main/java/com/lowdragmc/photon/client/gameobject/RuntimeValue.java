package com.lowdragmc.photon.client.gameobject;

import java.util.function.Supplier;

/**
 * A value computed on first use and kept until {@link #clear()}.
 */
public class RuntimeValue<T> {
    private final Supplier<T> supplier;
    private T value;
    private boolean cached;

    public RuntimeValue(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public T get() {
        if (!cached) {
            value = supplier.get();
            cached = true;
        }
        return value;
    }

    public void clear() {
        cached = false;
        value = null;
    }
}
