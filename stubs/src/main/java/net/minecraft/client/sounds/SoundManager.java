// Stand-in for the game's sound manager: keeps the playing instances and plays nothing; knows the sound events of sounds.json.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundEventRegistration;
import net.minecraft.client.resources.sounds.SoundInstance;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private final List<SoundInstance> playing = new ArrayList<>();
    /** The sound events by id, read on first look-up; null until then and after {@link #reload()}. */
    @Nullable
    private Map<Identifier, WeighedSoundEvents> events;
    /** The resource manager {@link #events} were read from; a new one (packs reloaded) means reading again. */
    @Nullable
    private ResourceManager eventsSource;

    public void play(SoundInstance sound) {
        if (!playing.contains(sound)) playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public List<SoundInstance> getPlaying() { return List.copyOf(playing); }

    /** One client tick: sounds that asked to stop are dropped. */
    public void tick() { playing.removeIf(SoundInstance::isStopped); }

    /**
     * The sound event with this id from the sounds.json files of the game's resource packs, or null
     * when none defines it. Safe to call from any thread.
     */
    @Nullable
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return loadedEvents().get(id);
    }

    /** Forgets the sound events read so far; the next look-up reads the sounds.json files again. */
    public synchronized void reload() {
        events = null;
        eventsSource = null;
    }

    private synchronized Map<Identifier, WeighedSoundEvents> loadedEvents() {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceManager resources = minecraft == null ? null : minecraft.getResourceManager();
        if (resources == null) return Map.of();
        if (events == null || eventsSource != resources) {
            events = readEvents(resources);
            eventsSource = resources;
        }
        return events;
    }

    /**
     * Reads {@code assets/<namespace>/sounds.json} of every pack, bottom pack first: a higher pack
     * adds variants to an event, or replaces them when it says {@code "replace": true}. A file that
     * fails to read or parse is skipped whole, with a warning.
     */
    private static Map<Identifier, WeighedSoundEvents> readEvents(ResourceManager resources) {
        Map<Identifier, List<Sound>> sounds = new LinkedHashMap<>();
        Map<Identifier, String> subtitles = new HashMap<>();
        for (PackResources pack : resources.listPacks().toList()) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                Identifier file = Identifier.tryBuild(namespace, "sounds.json");
                IoSupplier<InputStream> stream = file == null ? null : pack.getResource(PackType.CLIENT_RESOURCES, file);
                if (stream == null) continue;
                Map<String, SoundEventRegistration> registrations;
                try (Reader reader = new InputStreamReader(stream.get(), StandardCharsets.UTF_8)) {
                    registrations = SoundEventRegistration.read(reader, namespace);
                } catch (Exception e) {
                    LOGGER.warn("Invalid {} in resource pack {}: {}", file, pack.packId(), e.toString());
                    continue;
                }
                registrations.forEach((name, registration) -> {
                    Identifier event = Identifier.tryBuild(namespace, name);
                    if (event == null) {
                        LOGGER.warn("Invalid sound event name {} in {} of resource pack {}", name, file, pack.packId());
                        return;
                    }
                    List<Sound> variants = sounds.computeIfAbsent(event, k -> new ArrayList<>());
                    if (registration.isReplace()) variants.clear();
                    variants.addAll(registration.getSounds());
                    if (registration.getSubtitle() != null) subtitles.put(event, registration.getSubtitle());
                });
            }
        }
        Map<Identifier, WeighedSoundEvents> out = new HashMap<>();
        sounds.forEach((id, variants) -> out.put(id, new WeighedSoundEvents(id, variants, subtitles.get(id))));
        LOGGER.debug("Read {} sound events", out.size());
        return Map.copyOf(out);
    }
}
