/*
 * Groups rows by the text of their value, optionally folded to lower case so that letter case is
 * ignored.
 */
package com.garvozo.factorypmi.plugins.reporting.components.rowselector;

import java.util.Locale;

/**
 * Groups rows by their text value, in alphabetical order; without case sensitivity "abc" and "ABC" share a node.
 */
public class StringFilter extends Filter {

    private static final long serialVersionUID = 1L;

    private boolean caseSensitive = true;

    @Override
    public Comparable<?> getGroup(Object value) {
        if (value == null) {
            return null;
        }
        // Any non-null value groups by its toString, so numbers and dates group as their text and
        // sort alphabetically.
        String text = value.toString();
        // Locale.ROOT keeps the folding the same under any default locale. The node then shows the
        // lower-cased text.
        return caseSensitive ? text : text.toLowerCase(Locale.ROOT);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public Filter copyFilter() {
        StringFilter copy = copyBaseTo(new StringFilter());
        copy.setCaseSensitive(caseSensitive);
        return copy;
    }

    @Override
    public String toString() {
        return "String";
    }
}
