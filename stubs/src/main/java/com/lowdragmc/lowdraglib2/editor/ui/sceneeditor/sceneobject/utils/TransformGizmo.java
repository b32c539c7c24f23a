// Stand-in for the maker library's transform gizmo: its modes.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils;

public class TransformGizmo {
    public enum Mode { TRANSLATE, ROTATE, SCALE }
}
