/*
 * Estimates a sound event's length in game ticks by fully decoding one of its Ogg files on the
 * non-critical I/O pool, and caches the result per ID. getTicks returns the cached value, or else
 * zero; for an unseen ID it also starts one background load. PENDING prevents duplicate loads
 * while a load is running. The completion handler stores zero on any failure, so a broken sound is
 * not loaded again.
 */
package com.lowdragmc.photon.client.fx.timeline;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.sound.sampled.AudioFormat;

import net.minecraft.util.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Measures audio durations by decoding the sound file, without asking the sound engine for playback
 * state. New IDs are read once on the I/O executor; callers receive zero until the length is known.
 */
@OnlyIn(Dist.CLIENT)
public class SoundLengthCache {
    private static final Map<Identifier, Double> LENGTHS = new ConcurrentHashMap<>();
    private static final Set<Identifier> PENDING = ConcurrentHashMap.newKeySet();

    /** Duration of a file-backed sound in ticks, or zero when unavailable/unmeasured. */
    public static double getTicks(@Nullable Identifier id) {
        if (id == null) return 0;
        Double cached = LENGTHS.get(id);
        if (cached != null) return cached;
        requestLoad(id);
        return 0;
    }

    private static void requestLoad(Identifier id) {
        // add returns false while a load for this ID is running, so concurrent callers start only
        // one task.
        if (!PENDING.add(id)) return;
        CompletableFuture.supplyAsync(() -> computeTicks(id), Util.nonCriticalIoPool())
            .whenComplete((ticks, error) -> {
                LENGTHS.put(id, error == null && ticks != null ? ticks : 0.0);
                PENDING.remove(id);
            });
    }

    private static double computeTicks(Identifier id) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            WeighedSoundEvents event = minecraft.getSoundManager().getSoundEvent(id);
            if (event == null) return 0;

            // A fresh random source picks one of the event's weighted sounds, so the length
            // measured is that variant's.
            Sound sound = event.getSound(RandomSource.create());
            if (sound == null || sound.getType() != Sound.Type.FILE) return 0; // event references have no file
            try (InputStream input = minecraft.getResourceManager().open(sound.getPath())) {
                JOrbisAudioStream ogg = new JOrbisAudioStream(input);
                try {
                    AudioFormat format = ogg.getFormat();
                    ByteBuffer pcm = ogg.readAll();
                    int frameSize = format.getFrameSize();
                    float frameRate = format.getFrameRate();
                    if (frameSize <= 0 || frameRate <= 0) return 0;
                    // Whole frames are the decoded bytes divided by bytes per frame, and seconds
                    // times 20 gives ticks. For example, 88200 frames at 44100 Hz is 2 seconds, or
                    // 40 ticks.
                    int frames = pcm.remaining() / frameSize;
                    return frames / frameRate * 20.0;
                } finally {
                    ogg.close();
                }
            }
        } catch (Exception ignored) {
            // A missing resource or a decoding error yields zero, which the completion handler
            // then caches.
            return 0;
        }
    }
}
