/*
 * Gives report-action setup panels a common base that keeps the workspace and report resource, and
 * leaves building and applying the action config to subclasses. Three shared listener objects turn
 * Swing text edits, action events and state changes into one "distChange" property change on the
 * panel. A single property listener on the panel therefore hears about an edit to any child
 * component these listeners are attached to.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class AbstractActionPanel extends JPanel {

    /**
     * Name to pass to addPropertyChangeListener on this panel to receive every edit notification.
     */
    public static final String DISTRIBUTION_CHANGE_PROPERTY = "distChange";
    /**
     * One instance can be added to any number of documents, and each fires the same event on this
     * panel.
     */
    protected DistributionPanelListener documentListener = new DistributionPanelListener();
    protected DistributionActionListener actionListener = new DistributionActionListener();
    protected DistributionChangeListener changeListener = new DistributionChangeListener();
    /**
     * Package-private, so subclasses in this package read the constructor's workspace and resource
     * directly.
     */
    ReportingResourceWorkspace workspace;
    ReportResource reportResource;
    LoggerEx log = LogUtil.getLogger("reporting.Actions.Setup");

    public AbstractActionPanel(LayoutManager layout, ReportingResourceWorkspace workspace, ReportResource reportResource) {
        super(layout);
        this.workspace = workspace;
        this.reportResource = reportResource;
    }

    /**
     * Subclasses return a config from the panel's current state; applyConfig takes a config as
     * input.
     */
    public abstract AbstractReportActionConfig getConfig();

    public abstract void applyConfig(AbstractReportActionConfig config);

    /**
     * All three document callbacks fire the same event, so insertions, removals and attribute
     * changes each count as an edit.
     */
    protected class DistributionPanelListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            // Inside the inner class, this is the listener object, not the panel. Because the old
            // value is null, Component always fires the event rather than dropping it as
            // unchanged.
            firePropertyChange(DISTRIBUTION_CHANGE_PROPERTY, null, this);
        }

        public void removeUpdate(DocumentEvent e) {
            firePropertyChange(DISTRIBUTION_CHANGE_PROPERTY, null, this);
        }

        public void changedUpdate(DocumentEvent e) {
            firePropertyChange(DISTRIBUTION_CHANGE_PROPERTY, null, this);
        }
    }

    protected class DistributionActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            firePropertyChange(DISTRIBUTION_CHANGE_PROPERTY, null, this);
        }
    }

    protected class DistributionChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            firePropertyChange(DISTRIBUTION_CHANGE_PROPERTY, null, this);
        }
    }
}
