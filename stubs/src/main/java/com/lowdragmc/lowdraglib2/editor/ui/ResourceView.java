// Stand-in for the maker library's resource view: the editor's view of its workspace files, an asset browser under
// a title.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.editor.project.ProjectType;
import com.lowdragmc.lowdraglib2.editor.ui.browser.AssetBrowser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

public class ResourceView extends UIElement {
    private final AssetBrowser assetBrowser;

    /** Browses {@code root}, listing the files of the given project types. */
    public ResourceView(Editor editor, File root, Supplier<List<ProjectType>> types) {
        setId("editor.view.resources");
        assetBrowser = new AssetBrowser(editor, root, types);
        assetBrowser.layout(layout -> layout.flex(1));
        addChildren(new Label().setText("ldlib.gui.editor.view.resources"), assetBrowser);
    }

    public AssetBrowser getAssetBrowser() { return assetBrowser; }
}
