// Stand-in for the layout library's FlexDirection enum (flexbox).
package dev.vfyjxf.taffy.style;

public enum FlexDirection {
    ROW, COLUMN
}
