// Stand-in for the game's random source: deterministic per seed.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeded from System.nanoTime, where the game draws a unique seed per call.
     */
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public double nextDouble() { return random.nextDouble(); }
            public float nextFloat() { return random.nextFloat(); }
            public double nextGaussian() { return random.nextGaussian(); }
            public long nextLong() { return random.nextLong(); }
            public int nextInt() { return random.nextInt(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public boolean nextBoolean() { return random.nextBoolean(); }
            public void setSeed(long s) { random.setSeed(s); }
        };
    }

    double nextDouble();

    float nextFloat();

    double nextGaussian();

    long nextLong();

    int nextInt();

    int nextInt(int bound);

    boolean nextBoolean();

    void setSeed(long seed);
}
