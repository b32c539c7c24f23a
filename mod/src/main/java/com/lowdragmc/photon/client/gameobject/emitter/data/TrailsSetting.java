package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailConfig;
import lombok.Getter;
import lombok.Setter;

/**
 * A trail behind each particle, drawn with its own renderer; an Ara trail follows the particle as an Ara trail
 * emitter follows its object, and outlives it until its last point dies.
 */
@Getter
@Setter
public class TrailsSetting extends ToggleGroup {
    public enum TrailType { ARA_TRAIL }

    @Persisted
    private TrailType trailType = TrailType.ARA_TRAIL;
    @Persisted
    public final AraTrailConfig araConfig = new AraTrailConfig();
}
