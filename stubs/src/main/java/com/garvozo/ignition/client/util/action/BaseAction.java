// Stand-in for the host client's base action: its name is the text of a bundle key; it can follow a
// selection model, re-evaluating its enabled state on each change.
package com.garvozo.ignition.client.util.action;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ListSelectionModel;

public abstract class BaseAction extends AbstractAction {

    public BaseAction(String bundleKey) {
        this(bundleKey, null);
    }

    public BaseAction(String bundleKey, Icon icon) {
        super(BundleUtil.i18n(bundleKey), icon);
        putValue(ACTION_COMMAND_KEY, bundleKey);
    }

    /** Re-evaluates the enabled state now and on each change of the selection. */
    public void listenTo(ListSelectionModel selectionModel) {
        selectionModel.addListSelectionListener(e -> setEnabled(evaluateEnabled()));
        setEnabled(evaluateEnabled());
    }

    /** Whether the action is enabled; the base answers true. */
    protected boolean evaluateEnabled() {
        return true;
    }
}
