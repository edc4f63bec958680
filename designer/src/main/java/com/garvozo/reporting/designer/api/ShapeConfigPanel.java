package com.garvozo.reporting.designer.api;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A {@link JPanel} for configuring the display properties of a shape.
 */
public abstract class ShapeConfigPanel extends JPanel {

    /**
     * Creates the panel with the given layout manager.
     */
    protected ShapeConfigPanel(LayoutManager layout) {
        // The subclass picks the layout and adds its own controls. commitEdit writes the panel's
        // values to the shape, and updateFromShape reads them back.
        super(layout);
    }

    /**
     * Commit any edits made to the configuration panel, including any property changes made outside of
     * {@link #updateFromShape()}
     */
    public abstract void commitEdit();

    /**
     * Updates the configuration panel with values from the shape to configure. Default implementation does nothing.
     */
    public void updateFromShape() {
    }


    /**
     * Called when the configuration panel will no longer be used to configure its target shape.
     */
    public void teardown() {

    }

    /**
     * Provides a bundle key, which will be used to retrieve a String for displaying
     * a shape property editor panel's title.
     */
    public abstract String getTitleKey();

}
