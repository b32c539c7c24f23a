/*
 * Adds header rows and override tracking to an inspector's configurator tree, chosen by the
 * object's instance role. Instances get a header whose menu holds the instance actions. Placed
 * objects get a header and a tick listener that maps each param row to the data path it edits,
 * using paths and collect, and flags rows whose value deviates from the source. A menu contributor
 * reads the same cached map to offer a per-row revert. The map is rebuilt only when rowsKey
 * reports a new tree shape.
 */
package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.configurator.ui.ArrayConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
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
 * Decorates the inspector's tree for instances.
 * <ul>
 *   <li>placed object → header "placed by {name} [{fx}]" over the object's params;
 *       a row that deviates from the source object is highlighted and gets
 *       {@link TreeBuilder.Menu#crossLine} + {@link Icons#REPLAY} to revert it;</li>
 *   <li>instance → header "FX Instance [{fx}]" with the instance actions menu (red
 *       "{id} missing" when unresolved).</li>
 * </ul>
 */
public final class FXInstanceInspector {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private FXInstanceInspector() {
    }

    /**
     * Headers are inserted at index 0 so they sit above the object's params. Roles other than
     * INSTANCE, MISSING and PLACED add nothing. MISSING shares the FXInstanceObject cast, so that
     * role must only be reported for instances.
     */
    public static void decorate(FXEditor editor, ConfiguratorGroup root, IFXObject object) {
        var instances = editor.instances;
        switch (instances.role(object)) {
            case INSTANCE, MISSING -> root.addConfiguratorAt(instanceHeader(editor, (FXInstanceObject) object), 0);
            case PLACED -> {
                root.addConfiguratorAt(placedHeader(editor, object), 0);
                // The row → path map depends on the object's present params, so it is
                // rebuilt only when the tree's shape changes, not on every tick; the
                // overridden highlight is refreshed every tick.
                var rows = new Rows();
                // The listener and the menu contributor below share one Rows holder. The map is
                // first built on the first tick, and rebuilt whenever the shape key changes.
                root.addEventListener("tick", event -> {
                    var key = rowsKey(root);
                    if (rows.paths == null || key != rows.key) {
                        var saved = object.serializeWrapper();
                        // With no serialized wrapper an empty tag is used, so no list is seen as a
                        // payload holder and array items map straight under their list's path.
                        rows.paths = paths(root, saved == null ? new CompoundTag() : InstanceTags.data(saved));
                        rows.key = key;
                    }
                    // Only rows present in the map are queried, so rows without a path are never
                    // highlighted.
                    rows.paths.forEach((row, path) -> row.setOverridden(instances.isOverridden(object, path)));
                });
                root.addMenuContributor((element, menu) -> {
                    // Before the first tick the map is null, and rows with no mapped path get no
                    // revert entry. The entry also appears only while that path is overridden.
                    var path = rows.paths == null ? null : rows.paths.get(element);
                    if (path == null || !instances.isOverridden(object, path)) return;
                    menu.crossLine();
                    menu.leaf(Icons.REPLAY, Component.translatable("photon.fx_instance.revert"),
                            () -> instances.revert(object, path));
                });
            }
            default -> {
            }
        }
    }

    /** The live state of one tree rebuild. */
    private static final class Rows {
        /**
         * Null until the first tick has run.
         */
        @Nullable
        Map<Configurator, List<String>> paths;
        /**
         * The rowsKey value the current map was built for.
         */
        long key;
    }

    /** The tree's shape: every configurator and every array row, by identity. */
    private static long rowsKey(ConfiguratorGroup group) {
        // Chains identity hashes the way List.hashCode does, starting from 1. For example, a
        // single plain row with identity hash h gives 31 + h. Long overflow simply wraps. Array
        // items add their own hash, plus that of their inner group when they have one.
        var key = 1L;
        for (var row : group.getConfigurators()) {
            key = key * 31 + System.identityHashCode(row);
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                for (var item : list.getConfigurators()) {
                    key = key * 31 + System.identityHashCode(item);
                    if ((Object) item instanceof ArrayConfiguratorGroup.ItemConfigurator element &&
                            element.inner instanceof ConfiguratorGroup inner) {
                        key = key * 31 + rowsKey(inner);
                    }
                }
            } else if (row instanceof ConfiguratorGroup inner) {
                key = key * 31 + rowsKey(inner);
            }
        }
        return key;
    }

    /**
     * The header counts as placed only when a placement exists and reports itself placed.
     * Otherwise it uses the missing key and the red color. A null fx is shown as "?".
     */
    private static Configurator instanceHeader(FXEditor editor, FXInstanceObject instance) {
        var placement = instance.getPlacement();
        var placed = placement != null && placement.isPlaced();
        var fx = instance.getFx() == null ? "?" : instance.getFx().toString();
        var header = new Configurator();
        header.setId("photon_fx_instance_header");
        header.setLabel(Component.translatable(placed ? "photon.fx_instance.header" : "photon.fx_instance.header.missing", fx));
        if (!placed) {
            header.label.textStyle(style -> style.textColor(FXInstanceStyle.MISSING_COLOR));
        }
        // The contributor acts only on the header row itself, and passes identity so "Revert all"
        // runs unwrapped.
        header.addMenuContributor((element, menu) -> {
            if (element == header) instanceActions(editor, instance, menu, UnaryOperator.identity());
        });
        return header;
    }

    /**
     * An unresolved owner shows "?" for both the name and the fx.
     */
    private static Configurator placedHeader(FXEditor editor, IFXObject object) {
        var instances = editor.instances;
        var owner = instances.owner(object);
        var header = new Configurator();
        header.setId("photon_fx_instance_placed_header");
        header.setLabel(Component.translatable("photon.fx_instance.placed_by",
                owner == null ? "?" : owner.getName(),
                owner == null || owner.getFx() == null ? "?" : owner.getFx().toString()));
        header.label.textStyle(style -> style.textColor(FXInstanceStyle.PLACED_COLOR));
        header.addMenuContributor((element, menu) -> {
            if (element != header) return;
            // "Revert object" is enabled only while the object has some override; otherwise it is
            // still listed, but disabled.
            if (instances.isOverridden(object)) {
                menu.leaf(Icons.REPLAY, "photon.fx_instance.revert_object", () -> instances.revertObject(object));
            } else {
                menu.disabledLeaf("photon.fx_instance.revert_object");
            }
        });
        return header;
    }

    /** The instance actions ("Open source", "Overrides", "Revert all", "Replace"); "Revert all" is wrapped by the caller's afterwards. */
    public static void instanceActions(FXEditor editor, FXInstanceObject instance, TreeBuilder.Menu menu, UnaryOperator<Runnable> afterwards) {
        var instances = editor.instances;
        var placed = instances.role(instance) == FXInstanceEditing.Role.INSTANCE;
        if (instance.getFx() != null) {
            menu.leaf("photon.fx_instance.open_source", () -> FXFileActions.openSource(editor, instance.getFx()));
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
        menu.leaf("photon.fx_instance.replace", () -> FXInstanceStyle.pickFx(editor, fx -> instances.replace(instance, fx)));
    }


    // --- rows → paths -----------------------------------------------------------------

    private static final List<String> ENABLED_PATH = List.of("_additional");
    private static final List<String> CONFIG = List.of("config");
    private static final String PAYLOAD = "payload";

    /**
     * Maps every param row to the data path it edits; array items are keyed by
     * their index.
     */
    static Map<Configurator, List<String>> paths(ConfiguratorGroup root, CompoundTag data) {
        var out = new IdentityHashMap<Configurator, List<String>>();
        collect(root, List.of(), true, data, out);
        return out;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void collect(ConfiguratorGroup group, List<String> at, boolean top,
                                CompoundTag data, Map<Configurator, List<String>> into) {
        for (var row : group.getConfigurators()) {
            // The enabled row is mapped and not descended into.
            if ("photon_fx_object_enabled".equals(row.getId())) {
                into.put(row, ENABLED_PATH);
                continue;
            }
            var here = at;
            // A row with no source field is not mapped itself, but its children inherit the parent
            // path.
            var field = row.getSourceField();
            if (field != null) {
                var key = PersistedParser.persistedKey(field);
                // A field without a persisted key is skipped along with all of its children.
                if (key == null) continue;

                // Top-level fields declared by IFXObject types are edited at the root
                // of their tag; every other top-level is a `config` entry.
                var base = top && !IFXObject.class.isAssignableFrom(field.getDeclaringClass())
                        ? CONFIG : at;
                // A flat field is one leaf, whatever its internal type.
                here = PersistedParser.isPersistedFlat(field) ? base : append(base, key);
                into.put(row, here);
            }
            if (row instanceof ArrayConfiguratorGroup<?> list) {
                // A managed holder nests the list under `payload`; otherwise the list
                // is the array tag itself.
                var elements = NbtPatch.get(data, here) instanceof CompoundTag holder && holder.contains(PAYLOAD)
                        ? append(here, PAYLOAD) : here;
                // The index advances only for item configurators, so other children of the list do
                // not shift item numbers.
                var item = 0;
                for (var element : list.getConfigurators()) {
                    if (!((Object) element instanceof ArrayConfiguratorGroup.ItemConfigurator ic)) continue;
                    var itemPath = append(elements, Integer.toString(item++));
                    ((Map) into).put(ic, itemPath);
                    if (ic.inner instanceof ConfiguratorGroup inner) {
                        // Nested groups inside an item are walked with top false, so their fields
                        // append to the item path instead of going under config.
                        collect(inner, itemPath, false, data, into);
                    } else if (ic.inner != null) {
                        // A single non-group inner editor shares its item's path.
                        into.put(ic.inner, itemPath);
                    }
                }
            } else if (row instanceof ConfiguratorGroup inner) {
                collect(inner, here, false, data, into);
            }
        }
    }

    /**
     * Returns a new immutable list, so shared inputs such as CONFIG or a parent path are never
     * modified.
     */
    private static List<String> append(List<String> path, String key) {
        var longer = new ArrayList<>(path);
        longer.add(key);
        return List.copyOf(longer);
    }
}
