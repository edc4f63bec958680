/*
 * Adds one designer popup action that turns selected report panels into something else through
 * ReportConverter. For each ReportPanel in the selection it asks the user to confirm, then asks
 * for a name that defaults to the panel's name. It runs the converter and shows a success or
 * failure message. Other items in the selection are skipped.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.ComponentPopupInitializer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class ReportPopupInitializer implements ComponentPopupInitializer {
    /**
     * Each call builds a new list holding one action. The action captures this selection and
     * workspace, so it works on the items that were selected when the menu was built.
     */
    @Override
    public List<Action> getActions(final List selection, final WindowWorkspace workspace) {
        List<Action> actions = new ArrayList<>();
        final DesignerContext context = workspace.getDesignerContext();

        BaseAction openConverter = new BaseAction("reporting.Actions.Convert",
                IconUtil.getRootIcon(WindowWorkspace.class, "report-icon.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Object item : selection) {
                    if(item instanceof ReportPanel) {
                        // The prompts run once for each ReportPanel, so selecting three panels
                        // gives three rounds of dialogs.
                        int n = JOptionPane.showConfirmDialog(context.getFrame(),
                                BundleUtil.i18n("reporting.Converter.Dialog.Text"),
                                BundleUtil.i18n("reporting.Converter.Dialog.Title"),
                                JOptionPane.OK_CANCEL_OPTION);
                        // In Swing, OK_OPTION and YES_OPTION share the value 0, so pressing OK
                        // passes this check. Cancel or closing the dialog skips this panel.
                        if(n == JOptionPane.YES_OPTION) {
                            ReportPanel reportPanel = (ReportPanel)item;
                            String name = JOptionPane.showInputDialog(context.getFrame(), BundleUtil.i18n("reporting.Converter.NamePrompt"),
                                    reportPanel.getName());
                            // showInputDialog returns null on cancel. isNotBlank rejects null,
                            // empty and whitespace-only names, so those cases skip conversion
                            // without any message.
                            if(StringUtils.isNotBlank(name)) {
                                ReportConverter converter = new ReportConverter(context, reportPanel, workspace, name);
                                boolean success = converter.convert();
                                // The key ends in either "Success" or "Failure", for example
                                // "reporting.Converter.Dialog.Success".
                                String message = BundleUtil.i18n("reporting.Converter.Dialog." + (success ? "Success" : "Failure"));
                                JOptionPane.showMessageDialog(context.getFrame(), message);
                            }
                        }
                    }
                }
            }
        };

        actions.add(openConverter);

        return actions;
    }
}
