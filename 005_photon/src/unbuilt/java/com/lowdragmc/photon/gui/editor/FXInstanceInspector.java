package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.configurator.ui.ArrayConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorSelectorConfigurator;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.lowdragmc.photon.client.fx.instance.InstanceTags;
import com.lowdragmc.photon.client.fx.instance.NbtPatch;
import com.lowdragmc.photon.client.gameobject.FXInstanceObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The inspector's half of instance editing: the header atop every instance's (or placed object's)
 * inspector, and a menu entry on each editable row that reverts just that value back to the
 * source.
 */
public final class FXInstanceInspector {

    /** The persisted path of the enabled flag. */
    static final List<String> ENABLED_PATH = List.of("_additional");

    /** The reserved prefix under which an object's own configured state lives in a record. */
    private static final List<String> CONFIG = List.of("config");

    /** The key a managed list keeps its elements under. */
    private static final String PAYLOAD = "payload";

    private FXInstanceInspector() {
    }

    /**
     * Decorates {@code root} (the inspector's top-level group) for {@code object}: a header for
     * instances and placed objects, and per-row override marks and revert entries for placed
     * objects.
     */
    public static void decorate(FXEditor editor, ConfiguratorGroup root, IFXObject object) {
        var instances = editor.instances;
        switch (instances.role(object)) {
            case INSTANCE, MISSING -> root.addConfiguratorAt(instanceHeader(editor, (FXInstanceObject) object), 0);
            case PLACED -> {
                root.addConfiguratorAt(placedHeader(editor, object), 0);
                var rows = new Rows();
                // The rows can change from one tick to the next, so the path map is rebuilt
                // whenever a key over the tree's child identities says its shape has changed.
                root.addEventListener("tick", e -> {
                    long key = rowsKey(root);
                    if (rows.paths == null || key != rows.key) {
                        // An object may have no saved data; an empty tag keeps the walk going.
                        var saved = object.serializeWrapper();
                        rows.paths = paths(root, saved == null ? new CompoundTag() : InstanceTags.data(saved));
                        rows.key = key;
                    }
                    rows.paths.forEach((row, path) -> row.setOverridden(instances.isOverridden(object, path)));
                });
                // The menu is built on every right click, so it finds the path from the clicked
                // row's ancestry.
                root.addMenuContributor((clicked, menu) -> {
                    var path = rows.paths == null ? null : rowPath(rows.paths, clicked);
                    if (path == null || !instances.isOverridden(object, path)) return;
                    menu.crossLine();
                    menu.leaf(Icons.REPLAY, Component.translatable("photon.fx_instance.revert"),
                        () -> instances.revert(object, path));
                });
            }
        }
    }

    /** The persisted path under the clicked row, found by walking up the tree. */
    @Nullable
    private static List<String> rowPath(Map<Configurator, List<String>> paths, Configurator clicked) {
        for (var element = (UIElement) clicked; element != null; element = element.getParent()) {
            if (element instanceof Configurator row && paths.get(row) instanceof List<String> path) {
                return path;
            }
        }
        return null;
    }

    /** The paths of the selected object's rows, and the shape of the tree when they were built. */
    private static final class Rows {
        @Nullable Map<Configurator, List<String>> paths;
        long key;
    }

    /** A checksum of the inspector's child identities, plus those of each repeated element's rows. */
    private static long rowsKey(ConfiguratorGroup group) {
        long key = 1;
        for (var row : group.getConfigurators()) {
            key = key * 31 + System.identityHashCode(row);
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                for (var item : list.getConfigurators()) {
                    key = key * 31 + System.identityHashCode(item);
                    if (item instanceof ArrayConfiguratorGroup.ItemConfigurator element &&
                        element.inner instanceof ConfiguratorGroup inner) {
                        key = key * 31 + rowsKey(inner);
                    }
                }
            } else if (row instanceof ConfiguratorGroup inner) {
                key = key * 31 + rowsKey(inner);
            } else if (row instanceof ConfiguratorSelectorConfigurator<?> selector) {
                // A selector's container holds rows of its own, so the key covers those too.
                key = key * 31 + rowsKey(selector.container);
            }
        }
        return key;
    }

    /** The header atop an instance's inspector. */
    private static Configurator instanceHeader(FXEditor editor, FXInstanceObject instance) {
        var placed = instance.getPlacement() != null && instance.getPlacement().isPlaced();
        var fx = instance.getFx() == null ? "?" : instance.getFx().toString();
        var header = new Configurator();
        header.setId("photon_fx_instance_header");
        header.setLabel(Component.translatable(
            placed ? "photon.fx_instance.header" : "photon.fx_instance.header.missing", fx));
        if (!placed) {
            header.label.textStyle(style -> style.textColor(0xFFFF6B6B));
        }
        // The actions act on the instance this header was built for.
        header.addMenuContributor((clicked, menu) -> {
            if (clicked != header) return;
            instanceActions(editor, instance, menu, UnaryOperator.identity());
        });
        return header;
    }

    private static Configurator placedHeader(FXEditor editor, IFXObject object) {
        var instances = editor.instances;
        var owner = instances.owner(object);
        var header = new Configurator();
        header.setId("photon_fx_instance_placed_header");
        header.setLabel(Component.translatable("photon.fx_instance.placed_by",
            owner == null ? "?" : owner.getName(),
            owner != null && owner.getFx() != null ? owner.getFx().toString() : "?"));
        header.label.textStyle(style -> style.textColor(0xFF8CB4FF));
        header.addMenuContributor((clicked, menu) -> {
            if (clicked != header) return;
            if (instances.isOverridden(object)) {
                menu.leaf(Icons.REPLAY, "photon.fx_instance.revert_object", () -> instances.revertObject(object));
            } else {
                menu.disabledLeaf("photon.fx_instance.revert_object");
            }
        });
        return header;
    }

    /**
     * The actions on an instance.
     *
     * @param afterwards wraps the revert-all action before it is added to the menu.
     */
    public static void instanceActions(FXEditor editor, FXInstanceObject instance, TreeBuilder.Menu menu,
                                UnaryOperator<Runnable> afterwards) {
        var instances = editor.instances;
        var placed = instances.role(instance) == FXInstanceEditing.Role.INSTANCE;
        if (instance.getFx() != null) {
            menu.leaf("photon.fx_instance.open_source",
                () -> FXFileActions.openSource(editor, instance.getFx()));
        } else {
            menu.disabledLeaf("photon.fx_instance.open_source");
        }
        if (placed) {
            menu.leaf("photon.fx_instance.overrides", () -> FXInstanceOverridesDialog.show(editor, instance));
            menu.leaf("photon.fx_instance.revert_all", afterwards.apply(() -> instances.revertAll(instance)));
        } else {
            menu.disabledLeaf("photon.fx_instance.overrides");
            menu.disabledLeaf("photon.fx_instance.revert_all");
        }
        menu.leaf("photon.fx_instance.replace", () -> FXInstanceStyle.pickFx(editor,
            fx -> instances.replace(instance, fx)));
    }

    /**
     * Maps every row that edits a persisted field to the persisted path it edits.
     *
     * <p>Fields without a persisted key contribute no path.
     */
    static Map<Configurator, List<String>> paths(ConfiguratorGroup root, CompoundTag data) {
        var out = new IdentityHashMap<Configurator, List<String>>();
        collect(root, List.of(), true, data, out);
        return out;
    }

    private static void collect(ConfiguratorGroup group, List<String> at, boolean top,
        CompoundTag data, Map<Configurator, List<String>> into) {
        for (var row : group.getConfigurators()) {
            if ("photon_fx_object_enabled".equals(row.getId())) {
                into.put(row, ENABLED_PATH);
                continue;
            }
            var key = at;
            var field = row.getSourceField();
            if (field != null) {
                // A field without a persisted key is not serialized, so it has no path.
                var knot = PersistedParser.persistedKey(field);
                if (knot == null) continue;

                // In the top group, fields not declared by the object class itself are stored
                // behind the reserved config prefix.
                if (top && !IFXObject.class.isAssignableFrom(field.getDeclaringClass())) key = CONFIG;

                // A flattened section merges its fields into the parent, so they record at the
                // parent's path.
                key = PersistedParser.isPersistedFlat(field) ? key : append(key, knot);
                into.put(row, key);
            }
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                // A managed list keeps its elements under "payload"; a plain one holds them directly.
                var elements = NbtPatch.get(data, key) instanceof CompoundTag managed && managed.contains(PAYLOAD)
                    ? append(key, PAYLOAD) : key;
                // Each element row carries its own indexed path.
                var index = 0;
                for (var item : list.getConfigurators()) {
                    if (item instanceof ArrayConfiguratorGroup.ItemConfigurator element) {
                        var path = append(elements, Integer.toString(index++));
                        into.put(element, path);
                        // A group element edits its own row groups, nested one level deeper.
                        if (element.inner instanceof ConfiguratorGroup inner) {
                            collect(inner, path, false, data, into);
                        } else if (element.inner != null) {
                            into.put(element.inner, path);
                        }
                    }
                }
            } else if (row instanceof ConfiguratorGroup inner) {
                collect(inner, key, false, data, into);
            } else if (row instanceof ConfiguratorSelectorConfigurator<?> selector) {
                // A selector's container holds the actual value rows, at the selector's own level.
                collect(selector.container, at, top, data, into);
            }
        }
    }

    private static List<String> append(List<String> path, String key) {
        var longer = new ArrayList<>(path);
        longer.add(key);
        return List.copyOf(longer);
    }
}
