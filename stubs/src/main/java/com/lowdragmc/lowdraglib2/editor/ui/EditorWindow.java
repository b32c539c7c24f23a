// Stand-in for the maker library's editor window: the element that holds the editor of a window id, a new one each
// time the window opens. It can be popped out into an OS window of its own; the stand-in's OS window is only a size
// and a surface its UI is laid out, ticked and drawn on.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.window.WindowBounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class EditorWindow extends UIElement {
    private static final Map<String, EditorWindow> WINDOWS = new HashMap<>();
    private static final Map<String, Host> HOSTS = new HashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> List.copyOf(HOSTS.values()).forEach(host -> host.ui.tick()));
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> List.copyOf(HOSTS.values()).forEach(host -> host.ui.render(new GuiGraphics())));
    }

    public final String windowId;
    public final Editor editor;
    /** Where the window sat in the game window before it was popped out. */
    @Nullable
    private UIElement dockParent;

    private EditorWindow(String windowId, Editor editor) {
        this.windowId = windowId;
        this.editor = editor;
        addClass("__editor_window__");
        layout(layout -> layout.widthPercent(100).heightPercent(100));
        addChild(editor);
    }

    /**
     * A window of this id with a new editor (its default layout and views, no project): the window opened before under
     * the id is taken down, its project closed, so nothing one opening did to its editor carries over to the next.
     */
    public static EditorWindow open(String windowId, Supplier<? extends Editor> factory) {
        var old = WINDOWS.get(windowId);
        if (old != null) {
            old.dockIntoGameWindow();
            if (old.getParent() != null) old.getParent().removeChild(old);
            old.editor.closeCurrentProject(false, null);
        }
        var window = new EditorWindow(windowId, factory.get());
        WINDOWS.put(windowId, window);
        return window;
    }

    /** Moves the editor into an OS window of its own, at its saved bounds or the game window's size; false if it is in one already. */
    public boolean popOutToOsWindow() {
        if (isInOsWindow()) return false;
        dockParent = getParent();
        if (dockParent != null) dockParent.removeChild(this);
        var settings = AppearanceSettings.of(editor).orElseThrow();
        var bounds = settings.getEditorWindowBounds();
        var game = Minecraft.getInstance().getWindow();
        var host = new Host(this);
        HOSTS.put(windowId, host);
        if (bounds != null && bounds.width() > 0 && bounds.height() > 0) host.window.setSize(bounds.width(), bounds.height());
        else host.window.setSize(game.getWidth(), game.getHeight());
        settings.setPreferOsWindow(true);
        return true;
    }

    public boolean isInOsWindow() {
        var host = HOSTS.get(windowId);
        return host != null && host.editorWindow == this;
    }

    /** Puts the editor back where it was in the game window and closes its OS window. */
    public void dockIntoGameWindow() {
        if (!isInOsWindow()) return;
        var host = HOSTS.remove(windowId);
        UISurface.close(host.ui);
        if (getParent() != null) getParent().removeChild(this);
        if (dockParent != null) dockParent.addChild(this);
        dockParent = null;
        AppearanceSettings.of(editor).orElseThrow().setPreferOsWindow(false);
    }

    /** The OS window the editor of this id is popped out into; null while it is docked. */
    @Nullable
    public static Host osWindowOf(String windowId) {
        return HOSTS.get(windowId);
    }

    /** An OS window holding a popped-out editor: the window, and the surface its UI is drawn on. */
    public static final class Host {
        private final EditorWindow editorWindow;
        private final ModularUI ui;
        private final UISurface surface;
        private final OsWindow window = new OsWindow();

        private Host(EditorWindow editorWindow) {
            this.editorWindow = editorWindow;
            this.ui = new ModularUI(UI.of(editorWindow));
            this.surface = UISurface.open(ui);
        }

        public OsWindow window() { return window; }

        public UISurface surface() { return surface; }

        /** The OS window: a size, which its UI is laid out at and which the editor's settings keep. */
        public final class OsWindow {
            private OsWindow() {}

            public void setSize(int width, int height) {
                ui.setSize(Math.max(1, width / surface.guiScale()), Math.max(1, height / surface.guiScale()));
                AppearanceSettings.of(editorWindow.editor).orElseThrow().setEditorWindowBounds(new WindowBounds(0, 0, width, height));
            }
        }
    }
}
