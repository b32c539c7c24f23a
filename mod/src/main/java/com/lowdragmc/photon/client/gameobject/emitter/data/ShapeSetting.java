package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.IShape;
import lombok.Getter;
import lombok.Setter;

/**
 * Where particles spawn, and whether they are snapped to the ground below.
 */
@Getter
@Setter
public class ShapeSetting implements IConfigurable, IPersistedSerializable {
    @Persisted
    private IShape shape = new Box();
    /** Scales the spawn positions the shape gives, per axis. */
    @Persisted
    private NumberFunction3 scale = new NumberFunction3(1, 1, 1);
    @Persisted
    @Configurable(name = "ShapeSetting.groundSnap", subConfigurable = true)
    private final GroundSnapSetting groundSnap = new GroundSnapSetting();
}
