// Stand-in for the Vision module's designer: the object the designer context returns for module id
// "com.garvozo.vision". It holds the component palette, the window drop handlers modules register, the window
// workspace (one window to design) and sets up bindings.
package com.garvozo.factorypmi.designer;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyBindingAdapter;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class VisionDesigner implements VisionDesignerInterface {
    private static volatile VisionDesigner current;

    private final DesignerContext context;
    private final Palette palette = new Palette();
    private final List<WindowDropHandler> dropHandlers = new CopyOnWriteArrayList<>();
    private final WindowWorkspace workspace;

    public VisionDesigner(DesignerContext context) {
        this.context = context;
        this.workspace = new WindowWorkspace(this);
        current = this;
    }

    /** The Vision designer of this designer (property editors reach the designer context through it). */
    public static VisionDesigner get() {
        return current;
    }

    public DesignerContext getDesignerContext() {
        return context;
    }

    @Override
    public Palette getPalette() {
        return palette;
    }

    @Override
    public void addWindowDropHandler(WindowDropHandler handler) {
        dropHandlers.add(handler);
        handler.init(workspace);
    }

    @Override
    public void removeWindowDropHandler(WindowDropHandler handler) {
        dropHandlers.remove(handler);
    }

    public List<WindowDropHandler> getWindowDropHandlers() {
        return new ArrayList<>(dropHandlers);
    }

    public WindowWorkspace getWorkspace() {
        return workspace;
    }

    /** Binds the target's property as the configuration says, replacing any binding it had. */
    public void configureBinding(JComponent target, String property, BindingConfiguration config) {
        BindingRoot root = (BindingRoot) SwingUtilities.getAncestorOfClass(BindingRoot.class, target);
        if (root == null) {
            throw new IllegalArgumentException(target.getName() + " is not on a window");
        }
        root.getInteractionController().setPropertyAdapter(new PropertyBindingAdapter(root, target, property, config));
    }
}
