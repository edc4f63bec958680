// Stand-in for the Vision designer's translation term: a text of a component that can be translated, with a
// description of where it appears.
package com.garvozo.factorypmi.designer.i18n.search;

public class TermDescriptor {
    private final String description;
    private final String term;

    public TermDescriptor(String description, String term) {
        this.description = description;
        this.term = term;
    }

    public String getDescription() { return description; }

    @Override
    public String toString() {
        return description + ": " + term;
    }
}
