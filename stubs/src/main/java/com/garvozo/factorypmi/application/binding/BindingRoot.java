// Stand-in for the Vision module's binding root: the root container of a window (absolute layout), holding the
// window's interaction controller. Components and bindings of the window live under it.
package com.garvozo.factorypmi.application.binding;

import com.garvozo.vision.api.client.components.model.VisionContainer;

import javax.swing.JPanel;

public class BindingRoot extends JPanel implements VisionContainer {
    private final InteractionController interactionController = new InteractionController();

    public BindingRoot() {
        super(null);
        setName("Root Container");
    }

    public InteractionController getInteractionController() {
        return interactionController;
    }
}
