// Stand-in for the game's text component: a literal or a translation key with arguments, plus siblings.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    @Nullable
    private final String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    @Nullable
    public String getKey() { return key; }

    @Override
    public ComponentContents getContents() {
        return key == null ? new PlainTextContents(text) : new TranslatableContents(key, args);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) out.append(text);
        else {
            Object[] flat = new Object[args.length];
            for (int i = 0; i < args.length; i++) flat[i] = args[i] instanceof Component c ? c.getString() : args[i];
            String pattern = Language.getInstance().getOrDefault(key);
            try {
                // String.format here accepts every Java conversion, unlike the game's
                // translations, which take only %s, indexed %n$s and %%, and fall back to the
                // pattern for any other.
                out.append(String.format(pattern, flat));
            } catch (java.util.IllegalFormatException e) {
                out.append(pattern);
            }
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
