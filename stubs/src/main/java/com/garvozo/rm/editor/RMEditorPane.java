// Stand-in for the report engine's editor pane: the editor in a scroll pane; opens documents and passes the
// editor's "ZoomFactor" changes on to its own listeners.
package com.garvozo.rm.editor;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.viewer.RMViewer;
import com.garvozo.rm.viewer.RMViewerPane;

public class RMEditorPane extends RMViewerPane {
    private boolean editing = true;

    @Override
    protected RMViewer createViewer() {
        return new RMEditor();
    }

    public RMEditor getEditor() {
        return (RMEditor) getViewer();
    }

    /** Shows the document in the editor, its first page super-selected. */
    public void open(RMDocument document) {
        if (document.getPageCount() == 0) {
            document.addPage();
        }
        document.setSelectedIndex(0);
        getEditor().setContent(document);
        getEditor().setSuperSelectedShape(document.getSelectedPage());
    }

    public RMDocument getDocument() {
        return getEditor().getDocument();
    }

    public boolean isEditing() { return editing; }
    public void setEditing(boolean editing) { this.editing = editing; }
}
