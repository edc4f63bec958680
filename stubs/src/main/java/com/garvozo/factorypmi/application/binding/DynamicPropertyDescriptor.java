// Stand-in for the Vision module's dynamic property: a user-added component property (name, description,
// type and current value) kept in the component's "dynamicProps" map.
package com.garvozo.factorypmi.application.binding;

import java.io.Serializable;

public class DynamicPropertyDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private Class<?> propertyType;
    private Object value;

    public DynamicPropertyDescriptor() {
    }

    public DynamicPropertyDescriptor(String name, String description, Class<?> propertyType, Object value) {
        this.name = name;
        this.description = description;
        this.propertyType = propertyType;
        this.value = value;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Class<?> getPropertyType() { return propertyType; }
    public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    @Override
    public String toString() {
        return name + " (" + (propertyType == null ? "?" : propertyType.getSimpleName()) + ") = " + value;
    }
}
