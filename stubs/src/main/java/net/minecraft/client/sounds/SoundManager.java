// Stand-in for the game's sound manager: keeps the playing instances and plays nothing; knows the sound events of sounds.json.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private final List<SoundInstance> playing = new ArrayList<>();
    /** The sound events by id, read on first look-up; read again once the packs were reloaded. */
    @Nullable
    private Map<Identifier, WeighedSoundEvents> events;
    @Nullable
    private ResourceManager eventsSource;

    public void play(SoundInstance sound) {
        if (playing.contains(sound)) return;
        playing.add(sound);
        LOGGER.info("Playing sound {} at {} {} {}", sound.getLocation(), sound.getX(), sound.getY(), sound.getZ());
    }

    /** The sounds playing now. */
    public List<SoundInstance> getPlaying() { return playing; }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    /** One client tick: each tickable sound ticks, and is dropped once it asks to stop. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (!(sound instanceof TickableSoundInstance tickable)) continue;
            tickable.tick();
            if (tickable.isStopped()) playing.remove(sound);
        }
    }

    /** The sound event with this id from the packs' sounds.json files, or null. Safe to call from any thread. */
    @Nullable
    public synchronized WeighedSoundEvents getSoundEvent(Identifier id) {
        ResourceManager resources = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getResourceManager();
        if (resources == null) return null;
        if (events == null || eventsSource != resources) {
            events = readEvents(resources);
            eventsSource = resources;
        }
        return events.get(id);
    }

    /**
     * Reads {@code assets/<namespace>/sounds.json} of every pack, bottom pack first: a higher pack
     * adds variants to an event, or replaces them with {@code "replace": true}. A file that fails to
     * read is skipped whole, with a warning.
     */
    private static Map<Identifier, WeighedSoundEvents> readEvents(ResourceManager resources) {
        Map<Identifier, List<Sound>> sounds = new LinkedHashMap<>();
        for (PackResources pack : resources.listPacks().toList()) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                IoSupplier<InputStream> stream = pack.getResource(PackType.CLIENT_RESOURCES, Identifier.fromNamespaceAndPath(namespace, "sounds.json"));
                if (stream == null) continue;
                Map<Identifier, List<Sound>> file = new LinkedHashMap<>();
                Set<Identifier> replaced = new HashSet<>();
                try (Reader reader = new InputStreamReader(stream.get(), StandardCharsets.UTF_8)) {
                    for (var event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        Identifier id = Identifier.fromNamespaceAndPath(namespace, event.getKey());
                        JsonObject body = event.getValue().getAsJsonObject();
                        if (body.has("replace") && body.get("replace").getAsBoolean()) replaced.add(id);
                        List<Sound> variants = file.computeIfAbsent(id, k -> new ArrayList<>());
                        if (body.has("sounds")) for (JsonElement entry : body.getAsJsonArray("sounds")) variants.add(sound(entry, namespace));
                    }
                } catch (Exception e) {
                    LOGGER.warn("Invalid sounds.json of {} in resource pack {}: {}", namespace, pack.packId(), e.toString());
                    continue;
                }
                file.forEach((id, variants) -> {
                    List<Sound> all = sounds.computeIfAbsent(id, k -> new ArrayList<>());
                    if (replaced.contains(id)) all.clear();
                    all.addAll(variants);
                });
            }
        }
        Map<Identifier, WeighedSoundEvents> out = new HashMap<>();
        sounds.forEach((id, variants) -> out.put(id, new WeighedSoundEvents(List.copyOf(variants))));
        return out;
    }

    /** A variant: a name, or {@code {name, weight?, type?: "file"|"event"}}; a name without namespace takes the file's. */
    private static Sound sound(JsonElement entry, String namespace) {
        JsonObject body = entry.isJsonObject() ? entry.getAsJsonObject() : null;
        String name = body == null ? entry.getAsString() : body.get("name").getAsString();
        Identifier location = name.indexOf(':') < 0 ? Identifier.fromNamespaceAndPath(namespace, name) : Identifier.parse(name);
        int weight = body != null && body.has("weight") ? body.get("weight").getAsInt() : 1;
        String type = body != null && body.has("type") ? body.get("type").getAsString() : "file";
        return new Sound(location, weight, switch (type) {
            case "file" -> Sound.Type.FILE;
            case "event" -> Sound.Type.SOUND_EVENT;
            default -> throw new IllegalArgumentException("invalid sound type " + type);
        });
    }
}
