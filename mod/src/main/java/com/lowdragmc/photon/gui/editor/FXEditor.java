package com.lowdragmc.photon.gui.editor;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.ResourceView;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.gui.editor.view.FXHierarchyView;
import com.lowdragmc.photon.gui.editor.view.FXTimelineView;
import com.lowdragmc.photon.gui.editor.view.scene.SceneView;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The effect editor: the effect's objects in the hierarchy, the selected one in the inspector, the effect
 * playing in the scene view and its timeline below it. The edited runtime plays the project's own objects and timeline, so what is edited
 * is what is saved.
 */
public class FXEditor extends Editor {
    public static final String WINDOW_ID = "photon:fx_editor";

    /** The effect being edited, while a project is open. */
    @Nullable
    public FXRuntime runtime;
    public final FXHierarchyView hierarchyView;
    public final SceneView sceneView;
    public final FXTimelineView timelineView;
    /** The workspace's project and effect files. */
    public final ResourceView resourceView;
    /** The placed FX instances of the edited effect. */
    public final FXInstanceEditing instances = new FXInstanceEditing(this);
    @Nullable
    private IFXObject selected;

    public FXEditor() {
        hierarchyView = new FXHierarchyView(this);
        sceneView = new SceneView();
        resourceView = new ResourceView(this, workspace(), this::projectTypes);
        resourceView.layout(layout -> layout.flex(1));
        leftColumn.addChildren(hierarchyView, resourceView);
        timelineView = new FXTimelineView(this);
        centerColumn.addChildren(sceneView, timelineView);
        addEventListener("tick", e -> instances.tick());
    }

    @Override
    protected List<ProjectType> projectTypes() {
        return List.of(FXProject.TYPE, FXFileType.INSTANCE);
    }

    @Override
    protected void appendFileMenu(TreeBuilder.Menu menu) {
        FXFileActions.appendTo(this, menu);
    }

    @Override
    protected void onProjectLoaded(IProject project) {
        if (!(project instanceof FXProject fxProject)) return;
        var fx = fxProject.getFx();
        selected = null;
        runtime = new FXRuntime(fx, fx.getFxData());
        instances.changed();
        hierarchyView.reload();
        sceneView.play(runtime);
        // an undo back past the first edit reads the effect again as it was opened, when it was changed outside the history
        var opening = fx.serializeNBT(Platform.getFrozenRegistry());
        historyView.setOpening(() -> {
            if (fx.serializeNBT(Platform.getFrozenRegistry()).equals(opening)) return;
            fx.deserializeNBT(Platform.getFrozenRegistry(), opening.copy(), fxProject.getKnownAs());
            inspectorView.clear();
            onProjectLoaded(project);
        });
    }

    @Override
    protected void onProjectClosed(IProject project) {
        sceneView.stop();
        selected = null;
        runtime = null;
        instances.changed();
        hierarchyView.reload();
    }

    /** Plays the edited effect again from its start, after an edit. */
    public void reloadEffect() {
        instances.changed();
        sceneView.restart();
    }

    /** The object selected in the hierarchy. */
    @Nullable
    public IFXObject selected() {
        return selected;
    }

    /** Shows an object in the inspector (nothing for null) and puts the scene's gizmo on it. */
    public void select(@Nullable IFXObject object) {
        selected = object;
        sceneView.sceneEditor.setTransformGizmoTarget(object == null ? null : object.transform());
        if (object instanceof IConfigurable configurable) {
            inspectorView.inspect(configurable, root -> FXInstanceInspector.decorate(this, root, object), this::reloadEffect);
        }
        else inspectorView.clear();
    }
}
