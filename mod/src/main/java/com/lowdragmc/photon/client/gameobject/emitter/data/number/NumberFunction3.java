/*
 * Holds three persisted number functions, one for each axis. Its get evaluates all three at the
 * same age and packs them into a new Vector3f. The no-argument and Number constructors wrap
 * constants.
 */
package com.lowdragmc.photon.client.gameobject.emitter.data.number;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import org.joml.Vector3f;

import java.util.function.Supplier;

/** Three number functions, for x, y and z. */
public class NumberFunction3 implements IPersistedSerializable {
    @Persisted
    private NumberFunction x, y, z;

    public NumberFunction3() {
        this(0, 0, 0);
    }

    public NumberFunction3(Number x, Number y, Number z) {
        this(NumberFunction.constant(x), NumberFunction.constant(y), NumberFunction.constant(z));
    }

    public NumberFunction3(NumberFunction x, NumberFunction y, NumberFunction z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f get(float t, Supplier<Float> random) {
        // The same random supplier is passed to x, then y, then z, so each axis makes its own call
        // to it.
        return new Vector3f(x.get(t, random).floatValue(), y.get(t, random).floatValue(), z.get(t, random).floatValue());
    }
}
