package com.lowdragmc.photon.client.fx.timeline;

/**
 * An element placed on the timeline with a start and a duration.
 */
public interface SubClip {

    /** The start time on the timeline. */
    double start();

    /**
     * Setter counterpart of start(). It returns a SubClip so calls can be chained.
     */
    SubClip start(double start);

    /** How long this element plays. */
    double duration();

    /** The end time on the timeline. */
    double end();

    /**
     * Copies this element.
     */
    SubClip copy();
}
