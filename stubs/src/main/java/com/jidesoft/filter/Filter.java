// Stand-in for JIDE's commercial com.jidesoft.filter: decides which values a filter takes out.
package com.jidesoft.filter;

public interface Filter<T> {
    /** True when the value is filtered out (not shown). */
    boolean isValueFiltered(T value);
}
