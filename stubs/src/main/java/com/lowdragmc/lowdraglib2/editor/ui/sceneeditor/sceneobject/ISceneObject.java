// Stand-in for the maker library's scene object: something placed in a scene through its transform.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject;

import com.lowdragmc.lowdraglib2.math.Transform;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public interface ISceneObject {
    Transform transform();

    default UUID id() {
        return transform().id();
    }

    @Nullable
    IScene getScene();

    /** Runs the action on this object, then on every descendant (depth first, in child order). */
    default void executeAll(Consumer<ISceneObject> action) {
        action.accept(this);
        for (Transform child : List.copyOf(transform().children())) child.sceneObject().executeAll(action);
    }
}
