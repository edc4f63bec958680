/*
 * Base for a dockable designer panel that tracks the report editor selected in the tabbed
 * workspace and shows either a disabled placeholder label or a UI built by a subclass. The
 * workspace listener passes each selection to editorChanged, which moves a "selectedTab" listener
 * from the old editor to the new one and calls reload. Each selection and tab change runs reload,
 * which shows the placeholder or queues loadUILater on the event queue. loadUI runs only while the
 * selected editor's design tab is visible, and only once RMEditor.getMainEditor returns an editor;
 * until then it retries every 250 ms.
 */
package com.garvozo.reporting.designer.workspace.keys;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.editor.RMEditor;
import com.jidesoft.docking.DockableFrame;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public abstract class AbstractRMDesignerFrame extends DockableFrame implements ResourceWorkspaceFrame {

    protected final ReportingResourceWorkspace workspace;
    /**
     * The selected report editor, or null when none is selected; within this class only
     * editorChanged reassigns it.
     */
    protected ReportingResourceEditor reportResourceEditor = null;
    private JLabel emptyLabel;

    public AbstractRMDesignerFrame(
        ReportingResourceWorkspace workspace,
        String dockingKey,
        Icon icon) {
        super(dockingKey, icon);
        this.workspace = workspace;

        // Field initialisers run after super(), so workspaceListener is already built here;
        // registering in the constructor lets the first editorSelected event reach editorChanged.
        workspace.addTabbedWorkspaceListener(workspaceListener);
        emptyLabel = new JLabel(BundleUtil.i18n("reporting.RMDesignerFrame.Empty"));
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setEnabled(false);

        loadEmpty();
    }

    protected void loadEmpty() {
        setContentPane(emptyLabel);
        revalidate();
        repaint();
    }

    protected abstract void loadUI(RMEditor editor);

    private void reload() {
        // The placeholder is shown when no editor is selected or its design tab is hidden;
        // otherwise the UI build is deferred to the event queue instead of running inline.
        if (reportResourceEditor == null || !reportResourceEditor.isDesignVisible()) {
            loadEmpty();
        } else {
            EventQueue.invokeLater(loadUILater);
        }
    }

    private final Runnable loadUILater = new Runnable() {
        @Override
        public void run() {
            // Retries every 250 ms until the main editor exists, then builds the UI once. Stops
            // when the design tab of a selected editor is no longer shown.
            if (reportResourceEditor == null || !reportResourceEditor.isDesignVisible()) {
                return;
            }
            RMEditor editor = RMEditor.getMainEditor();
            if (editor != null) {
                loadUI(editor);
            } else {
                // main editor not available yet; retry shortly
                EDTUtil.invokeLater(loadUILater, 250);
            }
        }
    };

    private void editorChanged(ReportingResourceEditor editor) {
        // Reselecting the same editor is ignored, so the tab listener is never added twice to one
        // editor.
        if (editor != reportResourceEditor) {
            if (reportResourceEditor != null) {
                reportResourceEditor.removePropertyChangeListener("selectedTab", editorTabListener);
            }
            if (editor != null) {
                editor.addPropertyChangeListener("selectedTab", editorTabListener);
            }
            reportResourceEditor = editor;

            reload();
        }
    }

    /**
     * Any change of the editor's selected tab re-runs reload, switching between the placeholder
     * and the built UI.
     */
    private final PropertyChangeListener editorTabListener = evt -> reload();

    private final TabbedWorkspaceListener workspaceListener = new TabbedWorkspaceListener() {
        @Override
        public void editorSelected(ResourceEditor editor) {
            editorChanged((ReportingResourceEditor) editor);
        }

        @Override
        public void editorOpened(ResourceEditor editor) {
        }

        @Override
        public void editorClosed(ResourceEditor editor) {
        }
    };

    public boolean isInitiallyVisible() {
        return true;
    }

    public ReportResource getResourceForEditor() {
        // Precondition: an editor is selected, since reportResourceEditor is dereferenced
        // directly.
        return reportResourceEditor.getReportResource();
    }

}
