// Stand-in for the engine toolkit's binding: a shape property bound to a data key.
package com.garvozo.snap.ui;

public class Binding {
    private final String propertyName;
    private String key;

    public Binding(String propertyName, String key) {
        this.propertyName = propertyName;
        this.key = key;
    }

    public String getPropertyName() { return propertyName; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    @Override
    public String toString() {
        return propertyName + " -> " + key;
    }
}
