// Stand-in for the Vision designer's style customizer: edits a component's "Appearance" properties (as its bean
// info lists them) in one dialog; cancel restores the values it had when the dialog opened.
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.designer.property.PropertySheet;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("rawtypes")
public class StyleCustomizer extends JPanel implements VisionCustomizer {
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
        StyleCustomizer.class, "Style Customizer", "style-customizer", null,
        "Edit the appearance of the component.", null);

    private final PropertySheet sheet = new PropertySheet(pd -> "Appearance".equals(pd.getValue(CommonBeanInfo.CATEGORY)));
    private final Map<PropertyDescriptor, Object> original = new LinkedHashMap<>();

    public StyleCustomizer() {
        super(new BorderLayout());
    }

    @Override
    public void setObjects(List beans) {
        if (beans.size() != 1) {
            add(new JLabel("Select exactly one component."), BorderLayout.CENTER);
            return;
        }
        sheet.setBean(beans.get(0));
        for (PropertyDescriptor pd : sheet.getProperties()) {
            try {
                original.put(pd, pd.getReadMethod().invoke(beans.get(0)));
            } catch (ReflectiveOperationException e) {
                // unreadable: nothing to restore
            }
        }
        add(sheet, BorderLayout.CENTER);
    }

    @Override
    public boolean externalScroll() {
        return true;
    }

    @Override
    public boolean tryCommit() {
        return sheet.getBean() != null;
    }

    @Override
    public void cancel() {
        original.forEach((pd, value) -> {
            try {
                if (pd.getWriteMethod() != null) {
                    pd.getWriteMethod().invoke(sheet.getBean(), value);
                }
            } catch (ReflectiveOperationException e) {
                // leave the property as it is
            }
        });
    }

    @Override
    public void setContext(DesignerContext context) {
    }

    @Override
    public void setOwner(JDialog owner) {
        owner.setTitle(VALUE_DESCRIPTOR.getName());
    }
}
