// Stand-in for the maker library's row that picks a scene transform, also by drag and drop.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.TransformRef;
import com.lowdragmc.lowdraglib2.math.Transform;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class TransformRefConfigurator extends ValueConfigurator<TransformRef> {
    public TransformRefConfigurator(String name, Supplier<TransformRef> getter, Consumer<TransformRef> setter, TransformRef defaultValue, boolean forceUpdate) {
        super(name, getter, setter, defaultValue, forceUpdate);
        addEventListener("dragPerform", e -> {
            if (e.dragObject != null && drop(e.dragObject)) e.stopPropagation();
        });
    }

    /** Whether a dragged object can be dropped here: a transform can. */
    protected boolean canDropObject(Object object) { return object instanceof Transform; }

    protected void onDropObject(Object object) {
        if (object instanceof Transform transform) {
            onValueUpdatePassively(new TransformRef(transform));
            updateValue();
        }
    }

    /** A drag-and-drop onto the row. */
    public boolean drop(Object object) {
        if (!canDropObject(object)) return false;
        onDropObject(object);
        return true;
    }
}
