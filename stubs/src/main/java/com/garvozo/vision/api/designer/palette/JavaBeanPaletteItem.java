// Stand-in for the Vision designer's JavaBean palette item: creates the bean through its no-argument
// constructor; name, description and icon come from the bean's BeanInfo (found on the bean-info search path).
package com.garvozo.vision.api.designer.palette;

import com.garvozo.vision.api.designer.beans.BeanInfoLookup;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JavaBeanPaletteItem implements PaletteItem {
    private final Class<?> beanClass;

    public JavaBeanPaletteItem(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    @Override
    public String getDisplayName() {
        BeanDescriptor d = BeanInfoLookup.find(beanClass).getBeanDescriptor();
        return d.getDisplayName();
    }

    @Override
    public String getShortDescription() {
        return BeanInfoLookup.find(beanClass).getBeanDescriptor().getShortDescription();
    }

    @Override
    public Icon getIcon() {
        Image image = BeanInfoLookup.find(beanClass).getIcon(BeanInfo.ICON_COLOR_16x16);
        return image == null ? null : new ImageIcon(image);
    }

    @Override
    public JComponent createComponent() throws Exception {
        return (JComponent) beanClass.getDeclaredConstructor().newInstance();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
