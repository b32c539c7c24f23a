// Stand-in for the maker library's reference to a scene transform by id.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject;

import com.lowdragmc.lowdraglib2.math.Transform;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public class TransformRef {
    @Nullable
    private final UUID transformId;

    public TransformRef() { this((UUID) null); }

    public TransformRef(@Nullable UUID transformId) { this.transformId = transformId; }

    public TransformRef(Transform transform) { this(transform.id()); }

    @Nullable
    public UUID getTransformId() { return transformId; }
}
