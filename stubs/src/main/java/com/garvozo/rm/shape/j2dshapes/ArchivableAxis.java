// Stand-in for the report engine's chart axis: an XY chart's range axis as attribute values (name, label, auto range,
// bounds), archivable.
package com.garvozo.rm.shape.j2dshapes;

import java.util.EnumMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.garvozo.ignition.common.gui.chart.AxisAttribute;

public class ArchivableAxis {
    private final Map<AxisAttribute, Object> values = new EnumMap<>(AxisAttribute.class);

    public ArchivableAxis() {
        values.put(AxisAttribute.AUTO_RANGE, true);
    }

    public Object get(AxisAttribute attribute) { return values.get(attribute); }
    public void set(AxisAttribute attribute, Object value) { values.put(attribute, value); }

    public String getString(AxisAttribute attribute) {
        Object v = values.get(attribute);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(AxisAttribute attribute) {
        Object v = values.get(attribute);
        return v instanceof Boolean b ? b : v != null && Boolean.parseBoolean(v.toString());
    }

    public double getDouble(AxisAttribute attribute) {
        Object v = values.get(attribute);
        try {
            return v instanceof Number n ? n.doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void writeXML(Element e) {
        for (Map.Entry<AxisAttribute, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                e.setAttribute(entry.getKey().name(), entry.getValue().toString());
            }
        }
    }

    public static ArchivableAxis fromXML(Element e) {
        ArchivableAxis axis = new ArchivableAxis();
        for (AxisAttribute a : AxisAttribute.values()) {
            if (e.hasAttribute(a.name())) {
                axis.values.put(a, e.getAttribute(a.name()));
            }
        }
        return axis;
    }
}
