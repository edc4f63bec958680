/*
 * Hosts one swappable child component inside an error-capable content panel, starting with a
 * centred loading spinner until a subclass calls load with real content; updateErrors forwards
 * messages to that content panel. Every instance shares one lazily created editor pane, which is
 * also registered as the main editor pane.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.reporting.ErrorableContentPanel;
import com.garvozo.rm.editor.RMEditorPane;
import com.garvozo.rm.editor.RMEditorPaneUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AbstractEditorPanel extends JPanel {


    private static RMEditorPane _sharedEditorPane = null;

    /**
     * Synchronized so concurrent first calls create and register only one pane; later calls return
     * the cached instance.
     */
    protected static synchronized RMEditorPane getSharedEditorPane(){
        if(_sharedEditorPane == null){
            _sharedEditorPane = new RMEditorPane();
            RMEditorPaneUtils.setMainEditorPane(_sharedEditorPane);
        }
        return _sharedEditorPane;
    }


    protected JPanel loading = new LoadingPane();

    private JPanel holder = new JPanel(new BorderLayout());

    protected ErrorableContentPanel contentPanel = new ErrorableContentPanel(holder);

    protected AbstractEditorPanel() {
        super(new BorderLayout());

        add(contentPanel, BorderLayout.CENTER);

        load(loading);
    }

    protected void load(JComponent component) {
        // Returns early when the content panel already reports this component as its content,
        // avoiding a needless rebuild.
        if (contentPanel.getContent().equals(component)) {
            return;
        }

        holder.removeAll();
        holder.add(component, BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
    }

    protected void updateErrors(List<String> errors) {
        contentPanel.updateAndShowErrors(errors);
    }

    @Override
    public void removeAll() {
        // Also clears the holder, so whatever load placed there is detached too.
        super.removeAll();
        holder.removeAll();
    }

    protected static class LoadingPane extends JPanel {
        LoadingPane() {
            super(new MigLayout("ax 50%, ay 50%"));

            LoadingLabel loadingLabel = new LoadingLabel();
            loadingLabel.setIcon(LoadingLabel.LOADING_GIF);
            loadingLabel.setFillBackground(false);
            add(loadingLabel);
        }

    }
}
