// Stand-in for the Vision module's customizer descriptor: names a VisionCustomizer class that the designer
// offers for a component (from its bean info) and opens in the customizer dialog.
package com.garvozo.vision.api.designer.beans;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CustomizerDescriptor {
    private final Class<?> customizerClass;
    private final String name;
    private final Icon icon;
    private final String description;

    public CustomizerDescriptor(Class<?> customizerClass, String name, String command, Icon icon,
                                String description, KeyStroke accelerator) {
        this.customizerClass = customizerClass;
        this.name = name;
        this.icon = icon;
        this.description = description;
    }

    public String getName() { return name; }
    public Icon getIcon() { return icon; }
    public String getDescription() { return description; }

    /** A new instance of the customizer class (a Swing component implementing VisionCustomizer). */
    public VisionCustomizer createCustomizer() throws ReflectiveOperationException {
        return (VisionCustomizer) customizerClass.getDeclaredConstructor().newInstance();
    }

    @Override
    public String toString() {
        return name;
    }
}
