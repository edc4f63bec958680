// Stand-in for the Vision designer's property editor base: a PropertyEditor whose custom editor is a panel that
// subclasses fill in initComponents(); init(descriptor) is called by the property sheet before it is shown.
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.VisionDesigner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditorSupport;
import javax.swing.JPanel;

public abstract class ConfiguratorEditorSupport extends PropertyEditorSupport {
    protected final JPanel panel = new JPanel(new BorderLayout());
    protected final VisionDesigner fpmi = VisionDesigner.get();
    protected FeatureDescriptor descriptor;

    protected ConfiguratorEditorSupport() {
        initComponents();
    }

    protected abstract void initComponents();

    public void init(FeatureDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        return panel;
    }

    @Override
    public String getAsText() {
        return getValue() == null ? "" : getValue().toString();
    }

    @Override
    public void setAsText(String text) {
        setValue(text);
    }
}
