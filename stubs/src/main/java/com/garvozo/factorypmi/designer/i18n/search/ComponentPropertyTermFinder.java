// Stand-in for the Vision designer's translation term finder: collects the non-empty String property values of
// a component (the properties its bean info lists) as terms to translate. A bean info names a subclass under
// the bean descriptor value "term-finder-class" to add more.
package com.garvozo.factorypmi.designer.i18n.search;

import com.garvozo.vision.api.designer.beans.BeanInfoLookup;

import java.beans.PropertyDescriptor;
import java.util.List;
import javax.swing.JComponent;

public class ComponentPropertyTermFinder {
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        PropertyDescriptor[] props = BeanInfoLookup.find(component.getClass()).getPropertyDescriptors();
        if (props == null) {
            return;
        }
        for (PropertyDescriptor pd : props) {
            if (pd.getPropertyType() == String.class && pd.getReadMethod() != null && !"name".equals(pd.getName())) {
                try {
                    Object value = pd.getReadMethod().invoke(component);
                    if (value != null && !value.toString().isEmpty()) {
                        results.add(new TermDescriptor(pd.getDisplayName(), value.toString()));
                    }
                } catch (ReflectiveOperationException e) {
                    // an unreadable property has no term
                }
            }
        }
    }
}
