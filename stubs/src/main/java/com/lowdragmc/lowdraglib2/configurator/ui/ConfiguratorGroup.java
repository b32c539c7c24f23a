// Stand-in for the maker library's editor row group: a named, ordered list of rows under a header.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfiguratorGroup extends Configurator {
    private final List<Configurator> configurators = new ArrayList<>();
    private boolean collapse;

    public ConfiguratorGroup() {
        this("");
    }

    public ConfiguratorGroup(String name) {
        super(name);
        addClass("__configurator_group__");
        layout(layout -> layout.gapAll(1));
        if (name.isEmpty()) line.setDisplay(false);
    }

    public void addConfigurator(Configurator configurator) { addConfiguratorAt(configurator, configurators.size()); }

    public void addConfiguratorAt(Configurator configurator, int index) {
        index = Math.max(0, Math.min(index, configurators.size()));
        configurators.add(index, configurator);
        configurator.layout(layout -> layout.marginLeft(name.isEmpty() ? 0 : 6));
        configurator.setDisplay(!collapse);
        addChildAt(configurator, index + 1);
    }

    public void addConfigurators(Configurator... rows) {
        for (Configurator row : rows) addConfigurator(row);
    }

    public void removeConfigurator(Configurator configurator) {
        if (configurators.remove(configurator)) removeChild(configurator);
    }

    public boolean isCollapse() { return collapse; }

    /** Folds the rows away under the header, or shows them. */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        configurators.forEach(row -> row.setDisplay(!collapse));
    }

    /** The rows, in order (a read-only view). */
    public List<Configurator> getConfigurators() { return Collections.unmodifiableList(configurators); }

    @Override
    public String toString() { return "ConfiguratorGroup[" + name + ", " + configurators + "]"; }
}
