// Stand-in for the maker library's history entry: what redo and undo do.
package com.lowdragmc.lowdraglib2.configurator;

public interface EditAction {
    void redo();

    void undo();

    static EditAction of(Runnable redo, Runnable undo) {
        return new EditAction() {
            @Override
            public void redo() { redo.run(); }

            @Override
            public void undo() { undo.run(); }
        };
    }
}
