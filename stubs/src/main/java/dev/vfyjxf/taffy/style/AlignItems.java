// Stand-in for the layout library's AlignItems enum (flexbox).
package dev.vfyjxf.taffy.style;

public enum AlignItems {
    START, CENTER, END, STRETCH
}
