// Stand-in for the loader's config screens: a section of a mod's config shown as one row per entry, the value's
// translated name and what it holds (a sub-section's row holds "..."); the filter may change or drop each row.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class ConfigurationScreen {
    private ConfigurationScreen() {}

    public static class ConfigurationSectionScreen extends Screen {
        private static final int ROW = 20;

        /** What the sections of one config screen share. */
        public record Context(String modId, @Nullable Screen parent, ModConfig modConfig, Filter filter) {
            public static Context top(String modId, @Nullable Screen parent, ModConfig modConfig, Filter filter) {
                return new Context(modId, parent, modConfig, filter);
            }
        }

        /** Changes a row before it is shown, or drops it (null). */
        public interface Filter {
            @Nullable
            Element filterEntry(Context context, String key, Element original);
        }

        /** A row: the entry's name and its value as shown. */
        public record Element(Component name, String value) {}

        private final List<Element> rows = new ArrayList<>();

        /** The top section of a mod's config. */
        public ConfigurationSectionScreen(@Nullable Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            this(Context.top(modConfig.getModId(), parent, modConfig, (c, key, element) -> element), parent,
                    ((ModConfigSpec) modConfig.getSpec()).getSpec().valueMap(), "", ((ModConfigSpec) modConfig.getSpec()).getValues().entrySet(), title);
        }

        /** A section: its entries' specs by key and the entries (values or sub-sections). */
        public ConfigurationSectionScreen(Context context, @Nullable Screen parent, Map<String, Object> valueSpecs, String key,
                                          Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
            super(title);
            for (var entry : entrySet) {
                Object value = entry.getValue();
                var name = valueSpecs.get(entry.getKey()) instanceof ModConfigSpec.ValueSpec spec && spec.translationKey() != null
                        ? Component.translatable(spec.translationKey()) : Component.literal(entry.getKey());
                var row = context.filter().filterEntry(context, entry.getKey(), new Element(name,
                        value instanceof ModConfigSpec.ConfigValue<?> v ? String.valueOf(v.get()) : "..."));
                if (row != null) rows.add(row);
            }
        }

        public List<Element> rows() { return rows; }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            for (int i = 0; i < rows.size(); i++) graphics.fill(width / 2f - 155, 32 + i * (ROW + 4), 310, ROW, 0xFF404040);
        }

        @Override
        public void describe(Consumer<String> out) {
            super.describe(out);
            rows.forEach(row -> out.accept("  " + row.name().getString() + ": " + row.value()));
        }
    }
}
