// Stand-in for the layout library's TaffyPosition enum (flexbox).
package dev.vfyjxf.taffy.style;

public enum TaffyPosition {
    RELATIVE, ABSOLUTE
}
