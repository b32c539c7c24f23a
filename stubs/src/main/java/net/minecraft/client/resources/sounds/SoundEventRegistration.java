// Stand-in for the game's sounds.json entry: one event's variants, its replace flag and subtitle, and the file's reader.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoundEventRegistration {
    private final List<Sound> sounds;
    private final boolean replace;
    @Nullable
    private final String subtitle;

    public SoundEventRegistration(List<Sound> sounds, boolean replace, @Nullable String subtitle) {
        this.sounds = List.copyOf(sounds);
        this.replace = replace;
        this.subtitle = subtitle;
    }

    public List<Sound> getSounds() { return sounds; }

    /** Whether this pack's variants replace those of the packs below instead of adding to them. */
    public boolean isReplace() { return replace; }

    @Nullable
    public String getSubtitle() { return subtitle; }

    /**
     * Reads one {@code assets/<namespace>/sounds.json}: event name to registration, in file order.
     * A sound name without a namespace takes {@code namespace}. Any malformed part fails the file.
     */
    public static Map<String, SoundEventRegistration> read(Reader reader, String namespace) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] chunk = new char[4096];
        for (int n; (n = reader.read(chunk)) > 0; ) text.append(chunk, 0, n);
        if (!(new Json(text).document() instanceof Map<?, ?> events)) throw new IOException("sounds.json is not a JSON object");
        Map<String, SoundEventRegistration> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> event : events.entrySet()) {
            String name = (String) event.getKey();
            if (!(event.getValue() instanceof Map<?, ?> body)) throw new IOException("Event " + name + " is not a JSON object");
            List<Sound> sounds = new ArrayList<>();
            Object list = body.get("sounds");
            if (list != null) {
                if (!(list instanceof List<?> entries)) throw new IOException("Event " + name + ": \"sounds\" is not an array");
                for (Object entry : entries) sounds.add(sound(name, entry, namespace));
            }
            boolean replace = bool(name, body, "replace", false);
            Object subtitle = body.get("subtitle");
            if (subtitle != null && !(subtitle instanceof String)) throw new IOException("Event " + name + ": \"subtitle\" is not a string");
            out.put(name, new SoundEventRegistration(sounds, replace, (String) subtitle));
        }
        return out;
    }

    private static Sound sound(String event, Object entry, String namespace) throws IOException {
        if (entry instanceof String name) return new Sound(location(event, name, namespace), 1, 1, 1, Sound.Type.FILE, false, false, 16);
        if (!(entry instanceof Map<?, ?> body)) throw new IOException("Event " + event + ": a sound is neither a name nor an object");
        if (!(body.get("name") instanceof String name)) throw new IOException("Event " + event + ": a sound has no \"name\" string");
        float volume = (float) number(event, body, "volume", 1);
        float pitch = (float) number(event, body, "pitch", 1);
        double weight = number(event, body, "weight", 1);
        if (!(volume > 0)) throw new IOException("Event " + event + ": invalid volume " + volume);
        if (!(pitch > 0)) throw new IOException("Event " + event + ": invalid pitch " + pitch);
        if (weight != Math.rint(weight) || weight < 1 || weight > Integer.MAX_VALUE)
            throw new IOException("Event " + event + ": invalid weight " + weight);
        Sound.Type type = Sound.Type.FILE;
        Object typeName = body.get("type");
        if (typeName != null) {
            type = typeName instanceof String s ? Sound.Type.getByName(s) : null;
            if (type == null) throw new IOException("Event " + event + ": invalid type " + typeName);
        }
        boolean stream = bool(event, body, "stream", false);
        boolean preload = bool(event, body, "preload", false);
        double attenuation = number(event, body, "attenuation_distance", 16);
        return new Sound(location(event, name, namespace), volume, pitch, (int) weight, type, stream, preload, (int) attenuation);
    }

    private static Identifier location(String event, String name, String namespace) throws IOException {
        Identifier id = name.indexOf(':') < 0 ? Identifier.tryBuild(namespace, name) : Identifier.tryParse(name);
        if (id == null) throw new IOException("Event " + event + ": invalid sound name " + name);
        return id;
    }

    private static double number(String event, Map<?, ?> body, String key, double fallback) throws IOException {
        Object value = body.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Double d)) throw new IOException("Event " + event + ": \"" + key + "\" is not a number");
        return d;
    }

    private static boolean bool(String event, Map<?, ?> body, String key, boolean fallback) throws IOException {
        Object value = body.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Boolean b)) throw new IOException("Event " + event + ": \"" + key + "\" is not a boolean");
        return b;
    }

    /** A minimal JSON reader: objects to maps, arrays to lists, numbers to doubles, null to null. */
    private static final class Json {
        private final CharSequence text;
        private int pos;

        Json(CharSequence text) { this.text = text; }

        Object document() throws IOException {
            if (pos < text.length() && text.charAt(pos) == '\uFEFF') pos++; // byte order mark
            Object value = value();
            skipSpace();
            if (pos < text.length()) throw error("trailing text");
            return value;
        }

        private Object value() throws IOException {
            skipSpace();
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': word("true"); return Boolean.TRUE;
                case 'f': word("false"); return Boolean.FALSE;
                case 'n': word("null"); return null;
                default:
                    if (c == '-' || c >= '0' && c <= '9') return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object() throws IOException {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++; // {
            skipSpace();
            if (peek() == '}') { pos++; return map; }
            while (true) {
                skipSpace();
                if (peek() != '"') throw error("expected a member name");
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value()); // a repeated name keeps the last value
                skipSpace();
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return map;
            }
        }

        private List<Object> array() throws IOException {
            List<Object> list = new ArrayList<>();
            pos++; // [
            skipSpace();
            if (peek() == ']') { pos++; return list; }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return list;
            }
        }

        private String string() throws IOException {
            StringBuilder out = new StringBuilder();
            pos++; // opening quote
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') { out.append(c); continue; }
                if (pos >= text.length()) throw error("unterminated escape");
                char e = text.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.subSequence(pos, pos + 4).toString(), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape \\" + e);
                }
            }
        }

        private Double number() throws IOException {
            int start = pos;
            if (peek() == '-') pos++;
            if (peek() == '0') pos++;
            else if (!digits()) throw error("bad number");
            if (peek() == '.') { pos++; if (!digits()) throw error("bad number"); }
            if (peek() == 'e' || peek() == 'E') {
                pos++;
                if (peek() == '+' || peek() == '-') pos++;
                if (!digits()) throw error("bad number");
            }
            return Double.parseDouble(text.subSequence(start, pos).toString());
        }

        private boolean digits() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
            return pos > start;
        }

        private void word(String word) throws IOException {
            if (!text.subSequence(pos, Math.min(text.length(), pos + word.length())).toString().equals(word)) throw error("bad literal");
            pos += word.length();
        }

        private void expect(char c) throws IOException {
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        private char peek() { return pos < text.length() ? text.charAt(pos) : '\0'; }

        private void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
        }

        private IOException error(String what) { return new IOException("Malformed JSON at character " + pos + ": " + what); }
    }
}
