package com.lowdragmc.photon.client.gameobject;

import java.util.function.Supplier;

/**
 * A value computed on first use, or set, and kept until {@link #clear()}.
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

    /** Overrides the value until {@link #clear()}. */
    public void set(T value) {
        this.value = value;
        cached = true;
    }

    public void clear() {
        cached = false;
        value = null;
    }
}
