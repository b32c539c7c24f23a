package com.lowdragmc.photon.gui.editor.view.timeline;

import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

/**
 * The timeline's shared styling.
 */
public final class TimelineContext {
    /** The text colour of the timeline's labels. */
    public static final int TEXT_COLOR = 0xFFDDDDDD;

    private TimelineContext() {}

    /** A timeline label: one line, clipped to its box, in the timeline's text colour. */
    public static void styleLabel(Label label) {
        label.textStyle(style -> style.textWrap(TextWrap.HOVER_ROLL).textColor(TEXT_COLOR));
    }
}
