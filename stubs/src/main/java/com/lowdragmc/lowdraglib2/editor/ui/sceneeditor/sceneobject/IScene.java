// Stand-in for the maker library's scene: a marker for what holds scene objects.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject;

public interface IScene {}
