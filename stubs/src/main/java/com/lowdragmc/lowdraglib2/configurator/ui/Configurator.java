// Stand-in for the maker library's editor row: one named entry of an inspector.
package com.lowdragmc.lowdraglib2.configurator.ui;

public class Configurator {
    protected final String name;

    public Configurator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
