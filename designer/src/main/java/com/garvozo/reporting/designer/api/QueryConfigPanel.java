package com.garvozo.reporting.designer.api;

import com.google.common.base.Optional;
import com.garvozo.reporting.common.api.QueryConfig;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A {@link JPanel} that must be extended by all QueryConfigPanels. This class requires that each
 * QueryConfigPanel implement a method to return a QueryConfig object for the panel and a dispose process for the
 * panel.
 */
public abstract class QueryConfigPanel extends JPanel {
    protected QueryConfigPanel(LayoutManager layoutManager) {
        super(layoutManager);
    }

    /**
     * Create and return a panel that will be added to the {@link QueryConfigPanelContainer}'s sidebar. The panel
     * may be used for performing common query tasks, or just for displaying contextual help and informational
     * messages.
     * @return an Optional Swing container.
     */
    public Optional<JPanel> createSidebarPanel() {
        // By default there is no sidebar. Override to add one to the container.
        return Optional.absent();
    }

    /**
     * Returns a QueryConfig object for the current panel. Each panel will hold one query config, and are used by the
     * API when determining if the DSC Next button is enabled, and after the query has completed.
     *
     * @return the complete query configuration object.
     */
    public abstract QueryConfig getConfigObject();

    /**
     * Performs any tear-down functions the QueryConfigPanel needs when the reference is discarded. Defaults to calling
     * removeAll() on itself.
     */
    public void dispose() {
        // This only removes child components. Subclasses that hold listeners or other resources
        // release them in an override.
        removeAll();
    }
}
