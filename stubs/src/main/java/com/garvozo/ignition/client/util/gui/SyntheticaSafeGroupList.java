// Stand-in for the host client's group list that is safe under any look and feel: a plain group list.
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.list.GroupList;

import javax.swing.ListModel;

public class SyntheticaSafeGroupList extends GroupList {

    public SyntheticaSafeGroupList(ListModel<?> model) {
        super(model);
    }
}
