package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import lombok.Getter;
import lombok.Setter;

/**
 * A group of settings with an on/off switch, saved under {@code _enable}.
 */
@Getter
@Setter
public abstract class ToggleGroup implements IConfigurable, IPersistedSerializable {
    @Persisted(key = "_enable")
    protected boolean enable;
}
