// Stand-in for the maker library's dialog: over the whole UI, taking the clicks, its overlay: a titled box of content
// and buttons (sized through `overlay`); with the file, text, and confirmation dialogs the editor opens.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class Dialog extends UIElement {
    public static final float WIDTH = 300;
    public final UIElement overlay = new UIElement();
    private final Label title = new Label();
    private final UIElement content = new UIElement();
    private final UIElement buttons = new UIElement();

    public Dialog() {
        addClass("__dialog_overlay__").layout(layout -> layout.widthPercent(100).heightPercent(100));
        addEventListener("mouseDown", UIEventStop.INSTANCE);
        overlay.addClass("__dialog__").layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).width(WIDTH)
                .left((ModularUI.WIDTH - WIDTH) / 2).top(40).paddingAll(4).gapAll(3));
        title.addClass("__dialog_title__");
        content.addClass("__dialog_content__").layout(layout -> layout.gapAll(2));
        buttons.addClass("__dialog_buttons__").layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(4));
        overlay.addChildren(title, content, buttons);
        addChild(overlay);
    }

    public Dialog setTitle(String key) {
        title.setText(key);
        return this;
    }

    public Dialog addContent(UIElement element) {
        content.addChild(element);
        return this;
    }

    public Dialog addButton(UIElement button) {
        buttons.addChild(button);
        return this;
    }

    /** Shows the dialog above the host's UI, its first text field focused. */
    public void show(UIElement host) {
        var ui = host.getModularUI();
        if (ui == null) return;
        ui.addOverlay(this);
        selfAndAllChildren().filter(UIElement::isFocusable).findFirst().ifPresent(ui::requestFocus);
    }

    public void close() {
        var ui = getModularUI();
        if (ui != null) ui.removeOverlay(this);
    }

    private Button button(String key, Runnable action) {
        var button = new Button().setText(key).setOnClick(e -> action.run());
        addButton(button);
        return button;
    }

    public static Predicate<File> suffixFilter(String suffix) {
        return file -> file.isDirectory() || file.getName().endsWith(suffix);
    }

    public static Dialog showFileDialog(String title, File dir, boolean open, Predicate<File> filter, Consumer<File> onPick) {
        return showFileDialog(title, dir, open, null, filter, onPick);
    }

    /**
     * A file picker rooted at {@code root}: a click on a folder opens it, on a file puts its name in the name field;
     * Confirm picks the named file in the shown folder (an open dialog needs it to exist and pass the filter; a save
     * dialog makes its folder when missing). It opens in {@code initial} when that is a folder, else in the folder of
     * {@code initial} with its name filled in.
     */
    public static Dialog showFileDialog(String title, File root, boolean open, @Nullable File initial, Predicate<File> filter, Consumer<File> onPick) {
        var dialog = new Dialog().setTitle(title);
        var path = new Label();
        var list = new ScrollerView();
        list.layout(layout -> layout.height(150));
        var name = new TextField();
        name.setId("dialog.file_name");
        File[] current = {initial == null ? root : initial.isDirectory() ? initial : initial.getParentFile() != null ? initial.getParentFile() : root};
        // a save dialog opens in its folder, made when missing
        if (!open && !current[0].isDirectory()) current[0].mkdirs();
        if (initial != null && !initial.isDirectory()) name.setText(initial.getName(), false);
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            path.setText(current[0].getPath(), false);
            list.clearAllScrollViewChildren();
            var parent = current[0].getParentFile();
            if (parent != null && !current[0].getAbsoluteFile().equals(root.getAbsoluteFile())) {
                list.addScrollViewChild(new Label().setText("..", false).addClass("__file_entry__")
                        .addEventListener("click", e -> { current[0] = parent; refresh[0].run(); }));
            }
            File[] files = current[0].listFiles(filter::test);
            if (files == null) return;
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            for (File file : files) {
                var entry = new Label().setText(file.getName() + (file.isDirectory() ? "/" : ""), false).addClass("__file_entry__");
                entry.addEventListener("click", e -> {
                    if (file.isDirectory()) { current[0] = file; refresh[0].run(); }
                    else name.setText(file.getName(), false);
                });
                list.addScrollViewChild(entry);
            }
        };
        refresh[0].run();
        dialog.addContent(path).addContent(list).addContent(name);
        dialog.button("ldlib.gui.tips.confirm", () -> {
            if (name.getText().isEmpty()) return;
            var file = new File(current[0], name.getText());
            if (open && (!file.exists() || !filter.test(file))) return;
            dialog.close();
            onPick.accept(file);
        }).addClass("__confirm-button__");
        dialog.button("ldlib.gui.tips.cancel", dialog::close);
        return dialog;
    }

    /** A text editor: OK gives the text when it is valid. */
    public static Dialog stringEditorDialog(String title, String initial, @Nullable Predicate<String> valid, Consumer<String> onOk) {
        var dialog = new Dialog().setTitle(title);
        var field = new TextField();
        field.setId("dialog.text");
        field.setText(initial, false);
        dialog.addContent(field);
        dialog.button("ldlib.gui.tips.confirm", () -> {
            if (valid != null && !valid.test(field.getText())) return;
            dialog.close();
            onOk.accept(field.getText());
        }).addClass("__confirm-button__");
        dialog.button("ldlib.gui.tips.cancel", dialog::close);
        return dialog;
    }

    /** A question: Confirm gives true, Cancel false. */
    public static Dialog showCheckBox(String title, Component text, Consumer<Boolean> onResult) {
        var dialog = new Dialog().setTitle(title);
        dialog.addContent(new Label().setText(text));
        dialog.button("ldlib.gui.tips.confirm", () -> { dialog.close(); onResult.accept(true); }).addClass("__confirm-button__");
        dialog.button("ldlib.gui.tips.cancel", () -> { dialog.close(); onResult.accept(false); });
        return dialog;
    }

    /** Stops a pointer press behind the dialog from reaching the UI below. */
    private enum UIEventStop implements com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener {
        INSTANCE;

        @Override
        public void onEvent(com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent event) { event.stopPropagation(); }
    }
}
