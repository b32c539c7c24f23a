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
 * Instance-related additions to the inspector: a header for instance and placed objects,
 * per-row override marks for placed objects, and the matching revert actions.
 */
public final class FXInstanceInspector {

    /// The path the object's enabled row stands for.
    static final List<String> ENABLED_PATH = List.of("_additional");

    /// Where settings not declared on the object itself are stored.
    private static final List<String> CONFIG = List.of("config");

    /// The key a managed list stores its items under.
    private static final String PAYLOAD = "payload";

    private FXInstanceInspector() {}

    /// Adds the instance rows and menus for [object], if it is an instance or placed by one.
    public static void decorate(FXEditor editor, ConfiguratorGroup root, IFXObject object) {
        var editing = editor.instances;
        switch (editing.role(object)) {
            case INSTANCE, MISSING -> root.addConfiguratorAt(
                    instanceHeader(editor, (FXInstanceObject) object), 0);
            case PLACED -> {
                root.addConfiguratorAt(placedHeader(editor, object), 0);
                var rows = new Rows();

                // The row paths are walked again only when the rows of the tree have changed.
                root.addEventListener("tick", e -> {
                    long key = rowsKey(root);
                    // Cached paths are rebuilt on the first tick and whenever the row identities
                    // change; otherwise only the override marks are refreshed, once per tick from
                    // the cached map.
                    if (rows.paths == null || key != rows.key) {
                        var data = object.serializeWrapper();
                        // An object that serializes to null is walked against an empty tag, so no
                        // list counts as managed and item paths go directly under the list's own
                        // path.
                        rows.paths = paths(root, data == null ? new CompoundTag() : InstanceTags.data(data));
                        rows.key = key;
                    }
                    rows.paths.forEach((row, rowPath) ->
                            row.setOverridden(editing.isOverridden(object, rowPath)));
                });
                // Offers a revert for the overridden row the menu was opened on.
                root.addMenuContributor((clicked, menu) -> {
                    // Before the first tick has run there are no paths, so the menu gets no revert
                    // entry.
                    var path = rows.paths == null ? null : rowPath(rows.paths, clicked);
                    if (path == null || !editing.isOverridden(object, path)) return;
                    menu.crossLine();
                    menu.leaf(Icons.REPLAY, Component.translatable("photon.fx_instance.revert"),
                            () -> editing.revert(object, path));
                });
            }
            default -> {
            }
        }
    }

    /// The path of the nearest row at or above the clicked element, or null when there is none.
    @Nullable
    private static List<String> rowPath(Map<Configurator, List<String>> paths, Configurator clicked) {
        // Walks up from the clicked element so a click on a label or button inside a row still
        // finds that row's path.
        for (UIElement element = clicked; element != null; element = element.getParent()) {
            if (element instanceof Configurator row && paths.get(row) instanceof List<String> path)
                return path;
        }
        return null;
    }

    /// The row paths last computed, and the [#rowsKey] of the tree they were computed for.
    private static final class Rows {
        @Nullable Map<Configurator, List<String>> paths;

        long key;
    }

    /// A hash over the identities of every row in the tree, used to notice when the rows change.
    private static long rowsKey(ConfiguratorGroup group) {
        // The hash is order sensitive: reordering the same rows changes the key, as adding or
        // removing one does. Two different trees may still collide, and then the stale paths are
        // kept.
        var key = 1L;
        for (var row : group.getConfigurators()) {
            key = key * 31 + System.identityHashCode(row);
            // List items are hashed along with their nested groups, so adding, removing or moving
            // an item triggers a new path walk.
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                for (var item : list.getConfigurators()) {
                    key = key * 31 + System.identityHashCode(item);
                    if (item instanceof ArrayConfiguratorGroup.ItemConfigurator element
                            && element.inner instanceof ConfiguratorGroup nested) {
                        key = key * 31 + rowsKey(nested);
                    }
                }
            } else if (row instanceof ConfiguratorGroup nested) {
                key = key * 31 + rowsKey(nested);
            } else if (row instanceof ConfiguratorSelectorConfigurator<?> object) {
                // A selector's container is hashed so that switching the selected option rebuilds
                // the paths.
                key = key * 31 + rowsKey(object.container);
            }
        }
        return key;
    }

    /// The header of an instance object, naming its source; a missing source is shown in red.
    private static Configurator instanceHeader(FXEditor editor, FXInstanceObject instance) {
        var placement = instance.getPlacement();
        // An instance with no placement counts as missing, the same as one whose placement reports
        // it is not placed.
        var missing = placement == null || !placement.isPlaced();
        var fx = instance.getFx() == null ? "?" : instance.getFx().toString();
        var header = new Configurator();
        header.setId("photon_fx_instance_header");
        header.setLabel(Component.translatable(missing ? "photon.fx_instance.header.missing" : "photon.fx_instance.header", fx));
        // The header label is drawn in red only for a missing source.
        if (missing) header.label.textStyle(style -> style.textColor(0xFFFF6B6B));
        header.addMenuContributor((clicked, menu) -> {
            // Only a click on the header itself gets the instance actions, not a click on a child
            // row.
            if (clicked == header) instanceActions(editor, instance, menu, UnaryOperator.identity());
        });
        return header;
    }

    /// The header of an object placed by an instance, naming the owner and its source.
    private static Configurator placedHeader(FXEditor editor, IFXObject object) {
        var editing = editor.instances;
        var owner = editing.owner(object);
        var header = new Configurator();
        header.setId("photon_fx_instance_placed_header");
        header.setLabel(Component.translatable("photon.fx_instance.placed_by",
                owner == null ? "?" : owner.getName(),
                owner == null || owner.getFx() == null ? "?" : owner.getFx().toString()));
        header.label.textStyle(style -> style.textColor(0xFF8CB4FF));
        header.addMenuContributor((clicked, menu) -> {
            if (clicked != header) return;
            // The revert entry stays in the menu but is disabled while the object has no
            // overrides, so the menu looks the same either way.
            if (editing.isOverridden(object)) {
                menu.leaf(Icons.REPLAY, "photon.fx_instance.revert_object",
                        () -> editing.revertObject(object));
            } else {
                menu.disabledLeaf("photon.fx_instance.revert_object");
            }
        });
        return header;
    }

    /// The actions for an instance object. [afterwards] wraps the revert-all action.
    public static void instanceActions(FXEditor editor, FXInstanceObject instance,
                                       TreeBuilder.Menu menu,
                                       UnaryOperator<Runnable> afterwards) {
        var editing = editor.instances;
        // Only the INSTANCE role unlocks the overrides and revert-all entries; a MISSING instance
        // shows them disabled.
        var placed = editing.role(instance) == FXInstanceEditing.Role.INSTANCE;
        if (instance.getFx() != null) {
            menu.leaf("photon.fx_instance.open_source", () -> FXFileActions.openSource(editor, instance.getFx()));
        } else {
            menu.disabledLeaf("photon.fx_instance.open_source");
        }
        if (placed) {
            menu.leaf("photon.fx_instance.overrides", () -> FXInstanceOverridesDialog.show(editor, instance));
            menu.leaf("photon.fx_instance.revert_all", afterwards.apply(() -> editing.revertAll(instance)));
        } else {
            menu.disabledLeaf("photon.fx_instance.overrides");
            menu.disabledLeaf("photon.fx_instance.revert_all");
        }
        // Replace is offered in every role, including missing, so a broken source can be swapped
        // out.
        menu.leaf("photon.fx_instance.replace", () -> FXInstanceStyle.pickFx(editor, fx -> editing.replace(instance, fx)));
    }

    // Paths

    /// Maps every configurator of the tree to the path of its value in the object's NBT data.
    static Map<Configurator, List<String>> paths(ConfiguratorGroup root, CompoundTag data) {
        // Identity keys keep two rows that are equal but distinct from sharing one entry.
        var out = new IdentityHashMap<Configurator, List<String>>();
        collect(root, List.of(), true, data, out);
        return out;
    }

    /**
     * [top] is true only for rows directly under the object, or reached from it through selectors.
     * Only at that level are fields not declared on an IFXObject moved under CONFIG.
     */
    private static void collect(ConfiguratorGroup group, List<String> at, boolean top,
                                CompoundTag data, Map<Configurator, List<String>> into) {
        for (var row : group.getConfigurators()) {
            // The enabled row has no persisted source field of its own, so it is matched by id and
            // mapped to ENABLED_PATH.
            if ("photon_fx_object_enabled".equals(row.getId())) {
                into.put(row, ENABLED_PATH);
                continue;
            }
            // A row with no source field keeps its parent's path, and its children are collected
            // under that path.
            var path = at;
            var field = row.getSourceField();
            if (field != null) {
                var key = PersistedParser.persistedKey(field);
                // Skipping here also skips the row's children, so nothing under an unpersisted
                // field gets a path.
                if (key == null) continue; // not persisted
                // For example, a top-level field with key "speed" declared on a settings class
                // maps to ["config", "speed"], while one declared on the object maps to ["speed"].
                var rooted = top && !IFXObject.class.isAssignableFrom(field.getDeclaringClass()) ? CONFIG : at;
                // A flat field writes its keys straight into its parent tag, so its path stays the
                // parent's path and gets no key of its own.
                path = PersistedParser.isPersistedFlat(field) ? rooted : append(rooted, key);
                into.put(row, path);
            }
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                // A managed list stores its items under PAYLOAD.
                var elements = NbtPatch.get(data, path) instanceof CompoundTag managed
                        && managed.contains(PAYLOAD) ? append(path, PAYLOAD) : path;
                var item = 0;
                // Only item rows advance the index, so any other child of the list does not shift
                // the numbering.
                for (var child : list.getConfigurators()) {
                    if (child instanceof ArrayConfiguratorGroup.ItemConfigurator element) {
                        var itemPath = append(elements, Integer.toString(item++));
                        into.put(element, itemPath);
                        if (element.inner instanceof ConfiguratorGroup nested) {
                            collect(nested, itemPath, false, data, into);
                        } else if (element.inner != null) {
                            // A single-value item has the same path as its item row, so either one
                            // can be clicked to revert it.
                            into.put(element.inner, itemPath);
                        }
                    }
                }
            } else if (row instanceof ConfiguratorGroup nested) {
                collect(nested, path, false, data, into);
            } else if (row instanceof ConfiguratorSelectorConfigurator<?> object) {
                // The selected option's rows are collected at the selector's own level.
                collect(object.container, at, top, data, into);
            }
        }
    }

    private static List<String> append(List<String> path, String key) {
        var longer = new ArrayList<>(path);
        longer.add(key);
        // The returned paths are immutable, so a list can be shared safely as a map value and a
        // parent path is never changed by later appends.
        return List.copyOf(longer);
    }
}
