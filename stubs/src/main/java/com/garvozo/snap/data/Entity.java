// Stand-in for the engine toolkit's data entity: a named set of properties, attributes (plain values) and relations.
package com.garvozo.snap.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Entity {
    private final String name;
    private final List<Property> properties = new ArrayList<>();

    public Entity(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void addProperty(Property property) {
        properties.add(property);
    }

    /** All properties in the order they were added. */
    public List<Property> getProperties() {
        return properties;
    }

    public int getAttributeCount() {
        return attributes(false).size();
    }

    /** The i-th attribute, attributes sorted by name. */
    public Property getAttributeSorted(int index) {
        return sorted(attributes(false)).get(index);
    }

    public int getRelationCount() {
        return attributes(true).size();
    }

    /** The i-th relation in the order added. */
    public Property getRelation(int index) {
        return attributes(true).get(index);
    }

    /** The i-th relation, relations sorted by name. */
    public Property getRelationSorted(int index) {
        return sorted(attributes(true)).get(index);
    }

    private List<Property> attributes(boolean relations) {
        List<Property> list = new ArrayList<>();
        for (Property p : properties) {
            if (p.isRelation() == relations) {
                list.add(p);
            }
        }
        return list;
    }

    private static List<Property> sorted(List<Property> list) {
        list.sort(Comparator.comparing(Property::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
