// Stand-in for the host designer's historical tag browser: the tag tree of the tags with history;
// the selection is given as qualified paths for history queries, and its tags can be dragged.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

import java.awt.LayoutManager;
import java.util.List;
import java.util.stream.Collectors;

public class HistoricalTagTreeBrowserPanel extends TagSelectionTreePanel {

    public HistoricalTagTreeBrowserPanel(DesignerContext context, LayoutManager layout) {
        super(layout);
        tree.setDragEnabled(true); // its tags are dragged into history queries
    }

    public List<QualifiedPath> getSelectedPaths() {
        return getSelectedTagPaths().stream().map(QualifiedPathUtils::toPathFromHistoricalString)
            .collect(Collectors.toList());
    }
}
