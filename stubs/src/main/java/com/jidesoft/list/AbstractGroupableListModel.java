// Stand-in for JIDE's commercial com.jidesoft.list: a list model whose elements belong to groups.
package com.jidesoft.list;

import javax.swing.AbstractListModel;

/** A flat list of elements, each in one of {@link #getGroups()}; a {@link GroupList} shows each group under a header. */
public abstract class AbstractGroupableListModel extends AbstractListModel<Object> {
    /** The groups, in the order their headers are shown. */
    public abstract Object[] getGroups();

    /** The group of the element at the given (flat) index. */
    public abstract Object getGroupAt(int index);
}
