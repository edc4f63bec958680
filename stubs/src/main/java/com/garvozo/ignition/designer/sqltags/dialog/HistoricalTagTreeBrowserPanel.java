// Stand-in for the host designer's historical tag browser: the tag tree of the tags with history;
// the selection is given as qualified paths for history queries.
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
    }

    public List<QualifiedPath> getSelectedPaths() {
        return getSelectedTagPaths().stream().map(QualifiedPathUtils::toPathFromHistoricalString)
            .collect(Collectors.toList());
    }
}
