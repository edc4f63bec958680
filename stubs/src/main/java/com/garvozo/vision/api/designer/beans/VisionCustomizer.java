// Stand-in for the Vision module's customizer contract: a Swing component the customizer dialog shows for the
// selected components; the dialog commits it with tryCommit() or discards it with cancel().
package com.garvozo.vision.api.designer.beans;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.List;

import javax.swing.JDialog;

@SuppressWarnings("rawtypes")
public interface VisionCustomizer {
    void setObjects(List beans);

    /** True when the customizer scrolls itself; otherwise the dialog wraps it in a scroll pane. */
    boolean externalScroll();

    boolean tryCommit();

    void cancel();

    void setContext(DesignerContext context);

    void setOwner(JDialog owner);
}
