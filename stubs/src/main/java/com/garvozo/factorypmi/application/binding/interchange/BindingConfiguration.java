// Stand-in for the Vision module's binding configuration: the kind of binding and its source. The one kind
// the stand-in runs is "property": source "<component name>.<property>", a component in the same window.
package com.garvozo.factorypmi.application.binding.interchange;

import java.io.Serializable;

public class BindingConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String PROPERTY = "property";

    private String type = PROPERTY;
    private String source;

    public BindingConfiguration() {
    }

    public BindingConfiguration(String type, String source) {
        this.type = type;
        this.source = source;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    @Override
    public String toString() {
        return type + ": " + source;
    }
}
