// Stand-in for the maker library's editor row group: a named, ordered list of rows.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfiguratorGroup extends Configurator {
    private final List<Configurator> configurators = new ArrayList<>();

    public ConfiguratorGroup(String name) {
        super(name);
    }

    public void addConfigurators(Configurator... rows) {
        Collections.addAll(configurators, rows);
    }

    /** The rows, in the order added (a read-only view). */
    public List<Configurator> getConfigurators() {
        return Collections.unmodifiableList(configurators);
    }

    @Override
    public String toString() {
        return "ConfiguratorGroup[" + name + ", " + configurators + "]";
    }
}
