// Stand-in for the maker library's flexbox layout settings of an element (sizes in GUI pixels; NaN = auto).
package com.lowdragmc.lowdraglib2.gui.ui;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

public class Layout {
    float width = Float.NaN, height = Float.NaN, widthPercent = Float.NaN, heightPercent = Float.NaN;
    float maxWidthPercent = Float.NaN, maxHeight = Float.NaN, minWidth = Float.NaN;
    float flex, flexShrink = 1;
    FlexDirection flexDirection = FlexDirection.COLUMN;
    AlignItems alignItems = AlignItems.STRETCH;
    TaffyPosition positionType = TaffyPosition.RELATIVE;
    float top, left;
    float paddingLeft, paddingRight, paddingTop, paddingBottom;
    float marginLeft, marginRight, marginTop, marginBottom;
    float gap;

    public Layout width(float v) { width = v; widthPercent = Float.NaN; return this; }
    public Layout height(float v) { height = v; heightPercent = Float.NaN; return this; }
    public Layout widthPercent(float v) { widthPercent = v; width = Float.NaN; return this; }
    public Layout heightPercent(float v) { heightPercent = v; height = Float.NaN; return this; }
    public Layout maxWidthPercent(float v) { maxWidthPercent = v; return this; }
    public Layout maxHeight(float v) { maxHeight = v; return this; }
    public Layout minWidth(float v) { minWidth = v; return this; }
    public Layout flex(float v) { flex = v; return this; }
    public Layout flexShrink(float v) { flexShrink = v; return this; }
    public Layout flexDirection(FlexDirection v) { flexDirection = v; return this; }
    public Layout alignItems(AlignItems v) { alignItems = v; return this; }
    public Layout positionType(TaffyPosition v) { positionType = v; return this; }
    public Layout top(float v) { top = v; return this; }
    public Layout left(float v) { left = v; return this; }
    public Layout paddingLeft(float v) { paddingLeft = v; return this; }
    public Layout paddingRight(float v) { paddingRight = v; return this; }
    public Layout paddingTop(float v) { paddingTop = v; return this; }
    public Layout paddingBottom(float v) { paddingBottom = v; return this; }
    public Layout paddingAll(float v) { paddingLeft = paddingRight = paddingTop = paddingBottom = v; return this; }
    public Layout marginLeft(float v) { marginLeft = v; return this; }
    public Layout marginRight(float v) { marginRight = v; return this; }
    public Layout marginTop(float v) { marginTop = v; return this; }
    public Layout marginBottom(float v) { marginBottom = v; return this; }
    public Layout gapAll(float v) { gap = v; return this; }

    /**
     * Only ROW counts as a row, so every other FlexDirection value is laid out as a plain
     * top-to-bottom column; flexbox, as in Taffy, runs a reversed row right to left and a reversed
     * column bottom to top.
     */
    boolean row() { return flexDirection == FlexDirection.ROW; }
}
