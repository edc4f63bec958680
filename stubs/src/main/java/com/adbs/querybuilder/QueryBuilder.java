// Stand-in for the query builder com.adbs.querybuilder: a panel to write SQL with the database's tables and columns at hand.
package com.adbs.querybuilder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.adbs.ast.MetadataContainer;
import com.adbs.ast.MetadataField;
import com.adbs.ast.MetadataTable;
import com.adbs.syntax.BaseSyntaxProvider;
import com.adbs.syntax.UniversalSyntaxProvider;

/**
 * Left: a tree of the metadata's tables and their columns; a double click inserts the table or column name
 * (quoted for the syntax provider's dialect when needed) into the SQL text on the right. A PlainTextSQLBuilder
 * attached to this builder reads and writes that SQL text.
 */
public class QueryBuilder extends JPanel {
    private final MetadataContainer metadataContainer = new MetadataContainer(this::showMetadata);
    private final QueryStructureTreeOptions queryStructureTreeOptions = new QueryStructureTreeOptions();
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final JTree tree = new JTree(new DefaultTreeModel(root));
    final JTextArea sqlArea = new JTextArea();
    private BaseSyntaxProvider syntaxProvider = new UniversalSyntaxProvider();

    public QueryBuilder() {
        super(new BorderLayout());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null && sqlArea.isEditable()) {
                    insertName(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
                }
            }
        });
        sqlArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(sqlArea));
        split.setDividerLocation(180);
        add(split, BorderLayout.CENTER);
    }

    private void insertName(Object node) {
        String name;
        if (node instanceof MetadataTable table) {
            name = syntaxProvider.quoteIdentifier(table.getName());
        } else if (node instanceof MetadataField field) {
            name = syntaxProvider.quoteIdentifier(field.getTable().getName()) + "."
                + syntaxProvider.quoteIdentifier(field.getName());
        } else {
            return;
        }
        sqlArea.replaceSelection(name);
        sqlArea.requestFocusInWindow();
    }

    /** Rebuilds the tree from the metadata; called when an update of the metadata ends. */
    private void showMetadata() {
        root.removeAllChildren();
        for (MetadataTable table : metadataContainer.getTables()) {
            DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
            for (MetadataField field : table.getFields()) {
                tableNode.add(new DefaultMutableTreeNode(field, false));
            }
            root.add(tableNode);
        }
        ((DefaultTreeModel) tree.getModel()).reload();
    }

    public MetadataContainer getMetadataContainer() {
        return metadataContainer;
    }

    public QueryStructureTreeOptions getQueryStructureTreeOptions() {
        return queryStructureTreeOptions;
    }

    /** This builder has no tabs; nothing to show or hide. */
    public void setTabsVisible(boolean visible) {
    }

    /** This builder has no navigation bar for unions; nothing to show or hide. */
    public void setUnionNavBarVisible(boolean visible) {
    }

    public BaseSyntaxProvider getSyntaxProvider() {
        return syntaxProvider;
    }

    public void setSyntaxProvider(BaseSyntaxProvider syntaxProvider) throws QueryBuilderException {
        if (syntaxProvider == null) {
            throw new QueryBuilderException("No syntax provider");
        }
        this.syntaxProvider = syntaxProvider;
    }

    /** Options of the query structure tree. */
    public static class QueryStructureTreeOptions {
        /** This builder shows no query structure tree (its tree shows the metadata); nothing to show or hide. */
        public void setTreeVisible(boolean visible) {
        }
    }
}
