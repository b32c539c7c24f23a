package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * How many particles an emitter spawns: a rate per tick over the emitter's cycle, plus bursts.
 */
@Getter
@Setter
public class EmissionSetting implements IConfigurable, IPersistedSerializable {
    @Persisted
    private NumberFunction emissionRate = NumberFunction.constant(1);
    @Persisted
    private final List<Burst> bursts = new ArrayList<>();

    /** A batch spawned at {@code time}, repeated {@code cycles} times (0 = every interval) each {@code interval} ticks. */
    @Getter
    @Setter
    public static class Burst implements IPersistedSerializable {
        @Persisted
        public float time;
        @Persisted
        public int cycles = 1;
        @Persisted
        public float interval = 10;
        @Persisted
        public float probability = 1;
        @Persisted
        private NumberFunction count = NumberFunction.constant(10);

        /** The spawn times of this burst that fall in [from, to) of the emitter's cycle. */
        public int firesIn(float from, float to) {
            int fires = 0;
            for (int i = 0; cycles <= 0 || i < cycles; i++) {
                float at = time + i * Math.max(interval, 1e-3f);
                if (at >= to) break;
                if (at >= from) fires++;
            }
            return fires;
        }
    }
}
