package com.lowdragmc.photon.client.gameobject.emitter.data;

import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.photon.client.gameobject.emitter.aratrail.AraTrailConfig;
import lombok.Getter;
import lombok.Setter;

/**
 * A trail behind each particle, drawn with its own renderer; it follows the particle as an Ara trail emitter follows
 * its object, and outlives it until its last point dies. Each type has its own settings.
 */
@Getter
@Setter
public class TrailsSetting extends ToggleGroup {
    public enum TrailType { TRAIL, ARA_TRAIL }

    @Persisted
    private TrailType trailType = TrailType.TRAIL;
    @Persisted
    public final AraTrailConfig config = new AraTrailConfig();
    @Persisted
    public final AraTrailConfig araConfig = new AraTrailConfig();

    /** The settings of the trail type in use. */
    public AraTrailConfig current() {
        return trailType == TrailType.ARA_TRAIL ? araConfig : config;
    }
}
