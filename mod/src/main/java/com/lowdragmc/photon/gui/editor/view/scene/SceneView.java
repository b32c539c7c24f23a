package com.lowdragmc.photon.gui.editor.view.scene;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.lowdragmc.photon.client.PhotonParticleManager;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.FXObject;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.render.PhotonRenderOutput;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;
import dev.vfyjxf.taffy.style.FlexDirection;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The editor's scene: the edited effect playing in the editor's own level (a stone floor under the origin), with
 * play/pause, restart, and whether object shapes are shown. The effect starts again when it ends (the timeline
 * view pauses it at its end instead when it does not wrap).
 */
public class SceneView extends UIElement {
    private static final int FLOOR_RADIUS = 4;

    public final DummyWorld level = new DummyWorld();
    public final ParticleSceneEditor sceneEditor = new ParticleSceneEditor(this);
    public final PreviewClock particleManager = new PreviewClock();
    /** What the scene shows about an object: the one inspected (a collider shows its wireframe). */
    public final ObjectInfoView fxObjectInfoView = new ObjectInfoView();
    /** Where the preview plays, while it does. */
    @Nullable
    public IEffectExecutor effect;
    @Nullable
    private FXRuntime runtime;
    private boolean shapeVisible = true;
    private final Label status = new Label();

    public SceneView() {
        setId("editor.scene");
        layout(layout -> layout.flex(1));
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        }
        var toolbar = new UIElement().layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(4));
        toolbar.addChildren(
                new Button().setText("photon.gui.editor.scene.play").setOnClick(e -> particleManager.paused = !particleManager.paused).setId("scene.play"),
                new Button().setText("photon.gui.editor.scene.restart").setOnClick(e -> restart()).setId("scene.restart"),
                new Button().setText("photon.gui.editor.scene.shapes").setOnClick(e -> shapeVisible = !shapeVisible).setId("scene.shapes"),
                status);
        addChild(toolbar);
        addChild(sceneEditor);
        addEventListener("tick", e -> tickPreview());
        refreshStatus();
    }

    /** Whether object shapes (colliders, emitter shapes) are drawn in the scene. */
    public boolean isShapeVisible() {
        return shapeVisible;
    }

    /** Plays a runtime in the scene from its start. */
    public void play(FXRuntime runtime) {
        this.runtime = runtime;
        this.effect = new PreviewEffect(level);
        restart();
    }

    /** Ends the preview. */
    public void stop() {
        if (runtime != null) runtime.destroy(true);
        runtime = null;
        effect = null;
        particleManager.time = 0;
        refreshStatus();
    }

    /** Starts the effect again from its start, its objects reset. */
    public void restart() {
        if (runtime == null || effect == null) return;
        runtime.root.transform().position(new org.joml.Vector3f(0.5f, 0, 0.5f));
        for (IFXObject object : runtime.objects.values()) if (object instanceof FXObject fx) fx.reset();
        runtime.emit(effect);
        particleManager.time = 0;
        refreshStatus();
    }

    /** Plays the effect again from its start up to a tick (each section once, in time order), then holds there if paused. */
    public void simulateTo(long tick) {
        // a seek replays the timeline in time order: a looping section plays once on the way
        if (runtime != null) runtime.timelinePlayer.replayInTimeOrderOnce();
        restart();
        if (runtime == null) return;
        // the replay fires no signals and plays no sounds: only what plays on from the tick does
        var player = runtime.timelinePlayer;
        player.setSignalDispatch(false);
        player.setAudioDispatch(false);
        for (long t = 0; t < tick && !runtime.isFinished(); t++) step();
        player.endReplay();
        player.setSignalDispatch(true);
        player.setAudioDispatch(true);
        refreshStatus();
    }

    private void tickPreview() {
        if (runtime == null || effect == null || particleManager.paused) return;
        if (runtime.isFinished()) restart();
        step();
        refreshStatus();
    }

    private void step() {
        runtime.tick();
        runtime.updateFrame(0);
        // the playhead: on the timeline's clock (a looping section holds it inside), else the ticks played
        particleManager.time = runtime.timelinePlayer.isEmpty() ? particleManager.time + 1 : Math.round(runtime.timelinePlayer.localTime());
    }

    /** Each frame: the preview drawn from the scene's camera as the level's frame draws the world's, then what each object draws over it (shapes), seen from the same camera. */
    @Override
    public void draw(GuiGraphics graphics) {
        super.draw(graphics);
        if (runtime == null || !isDisplayed()) return;
        var renderer = sceneEditor.scene.getRenderer();
        var camera = new Camera();
        camera.setPosition(new Vec3(renderer.getEyePos()));
        camera.rotation().lookAlong(renderer.getLookAt().sub(renderer.getEyePos()), new Vector3f(0, 1, 0)).conjugate();
        PhotonParticleManager.renderEditorScene(camera, runtime::bake);
        var draw = new PhotonWorldRenderState.Immediate(camera.position());
        for (IFXObject object : runtime.objects.values()) if (object instanceof FXObject fx) fx.drawEditorAfterWorld(sceneEditor, draw, 0);
        try (var ignored = PhotonRenderOutput.world()) {
            draw.end("Photon editor scene");
        }
    }

    private void refreshStatus() {
        status.setText(runtime == null ? Component.translatable("photon.gui.editor.scene.empty")
                : Component.translatable("photon.gui.editor.scene.status", particleManager.time, runtime.objects.size()));
    }

    /** The preview's time: the playhead on the effect's timeline (without one, the ticks played since the last start); paused, it stands still. */
    public static class PreviewClock {
        private long time;
        private boolean paused;

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        public boolean isPaused() {
            return paused;
        }

        public long getTime() {
            return time;
        }
    }

    private record PreviewEffect(Level level, RandomSource random) implements IEffectExecutor {
        PreviewEffect(Level level) {
            this(level, RandomSource.create());
        }

        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public RandomSource getRandomSource() {
            return random;
        }
    }

    /** The overlay with the details of the object the scene shows. */
    public static class ObjectInfoView extends UIElement {
        @Nullable
        private Object inspected;

        public void inspect(@Nullable Object object) {
            inspected = object;
        }

        @Nullable
        public Object inspected() {
            return inspected;
        }
    }

    /** The scene editor inside the view (its viewport), handed to the objects' editor draw hooks. */
    public static class ParticleSceneEditor extends UIElement {
        private final SceneView sceneView;
        /** The scene the preview is shown in, with its camera. */
        public final com.lowdragmc.lowdraglib2.client.scene.SceneWidget scene = new com.lowdragmc.lowdraglib2.client.scene.SceneWidget();
        @Nullable
        private Transform gizmoTarget;
        private com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo.Mode gizmoMode =
                com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo.Mode.TRANSLATE;

        public ParticleSceneEditor(SceneView sceneView) {
            this.sceneView = sceneView;
            layout(layout -> layout.flex(1));
        }

        public SceneView sceneView() {
            return sceneView;
        }

        /** The transform the gizmo is on: the selected object's. */
        public void setTransformGizmoTarget(@Nullable Transform target) {
            this.gizmoTarget = target;
        }

        @Nullable
        public Transform getTransformGizmoTarget() {
            return gizmoTarget;
        }

        public void setTransformGizmoMode(com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo.Mode mode) {
            this.gizmoMode = mode;
        }
    }
}
