// Stand-in for the Vision module's property binding: keeps a target property equal to a source property of
// another component of the same window ("<component name>.<property>").
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;

public class PropertyBindingAdapter implements SearchablePropertyAdapter {
    private final BindingRoot root;
    private final Component target;
    private final String targetProperty;
    private final BindingConfiguration config;
    private Component source;
    private String sourceProperty;
    private final PropertyChangeListener listener = e -> push();

    public PropertyBindingAdapter(BindingRoot root, Component target, String targetProperty, BindingConfiguration config) {
        if (!BindingConfiguration.PROPERTY.equals(config.getType()) || config.getSource() == null
                || config.getSource().lastIndexOf('.') < 1) {
            throw new IllegalArgumentException("Unsupported binding: " + config);
        }
        this.root = root;
        this.target = target;
        this.targetProperty = targetProperty;
        this.config = config;
    }

    @Override
    public Component getTarget() { return target; }

    @Override
    public String getTargetProperty() { return targetProperty; }

    @Override
    public BindingConfiguration getBindingConfiguration() { return config; }

    @Override
    public void startup() {
        String path = config.getSource();
        int dot = path.lastIndexOf('.');
        source = find(root, path.substring(0, dot));
        sourceProperty = path.substring(dot + 1);
        if (source == null) {
            throw new IllegalArgumentException("No component named '" + path.substring(0, dot) + "' in the window");
        }
        source.addPropertyChangeListener(sourceProperty, listener);
        push();
    }

    @Override
    public void shutdown() {
        if (source != null) {
            source.removePropertyChangeListener(sourceProperty, listener);
        }
    }

    private void push() {
        DynamicPropertyUtil.setValue(target, targetProperty, DynamicPropertyUtil.getValue(source, sourceProperty));
    }

    private static Component find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
