/*
 * Expression editor for report resources that adds report-specific insert actions to the inherited
 * expression toolbar and rebroadcasts every document edit as a property change. Both constructors
 * run initReportingComponents once. That registers the optional parameters button, a tag-insert
 * action, and this object as a listener on the text area's document, which dispose later removes.
 * The parameters button shows a popup built fresh from the resource's current parameter names plus
 * fixed report metadata entries, and each entry inserts a braced reference at the caret.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.reporting.common.resource.ReportResource;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ReportExpressionEditor extends ExpressionEditor implements DocumentListener {
    /**
     * Property name fired for every insert, remove or attribute change in the expression text. The
     * new value is the document itself and the old value is null, so a listener is notified on
     * each edit.
     */
    public static final String EDITOR_CHANGED = "exp_changed";

    DesignerContext context;
    ReportResource reportResource;

    public ReportExpressionEditor(DesignerContext context, ReportResource reportResource) {
        this(context, reportResource, true);
    }

    /**
     * Passing false for showParametersButton leaves out only the parameters button; the tag-insert
     * action is still added.
     */
    public ReportExpressionEditor(DesignerContext context, ReportResource reportResource, boolean showParametersButton) {
        super(context.getExpressionFunctionFactory());

        this.context = context;
        this.reportResource = reportResource;

        initReportingComponents(Mode.Expression, showParametersButton);
    }

    protected void initReportingComponents(Mode mode, boolean showParametersButton) {

        if (mode == Mode.Expression) {
            if (showParametersButton) {
                Action reportParameterAction = new BaseAction("reporting.Schedule.Parameters", VectorIcons.get("parameter")) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The names are read at click time, so parameters added to the report
                        // after the editor opened are listed.
                        List<String> parameterList = reportResource.getDataConfig().getParameterNames();
                        JComponent component = (JComponent) event.getSource();
                        // Shows the menu just below the toolbar button that fired the event, whose
                        // source is cast to JComponent.
                        getParameterPopup(parameterList).show(component, 0, component.getHeight());
                    }
                };

                addToolbarAction(reportParameterAction);
            }

            // Inserts tag references into the expression text area, building the gateway tag tree
            // only when the supplier is invoked.
            InsertTagAction insertTagAction = new InsertTagAction(
                TextlikeComponent.of(expressionTA),
                null,
                () -> TagSelectionTreePanel.gatewayTagsTree(context)
            );

            insertTagAction.setStyle(TagReferenceAction.ReferenceStyle.Expression);
            addToolbarAction(insertTagAction);
        }

        // Registered in every mode, not only Expression, so edits are always rebroadcast.
        expressionTA.getDocument().addDocumentListener(this);
    }

    /**
     * Builds a new popup per call with one top-level item per parameter name, inserted as {name}.
     * A Report submenu follows, whose items insert {Report.Name}, {Report.Path} and the like.
     */
    protected JPopupMenu getParameterPopup(List<String> parameterList) {
        JPopupMenu popup = new JPopupMenu();
        for (String parameter : parameterList) {
            popup.add(new InsertReportProp(parameter));
        }

        JMenu reportMeta = new JMenu("Report");

        reportMeta.add(new InsertReportProp("Name", "Report.Name"));
        reportMeta.add(new InsertReportProp("Path", "Report.Path"));
        reportMeta.add(new InsertReportProp("Gateway", "Report.Gateway"));
        reportMeta.add(new InsertReportProp("Timestamp", "Report.Timestamp"));
        reportMeta.add(new InsertReportProp("StartDate", "Report.StartDate"));
        reportMeta.add(new InsertReportProp("EndDate", "Report.EndDate"));
        popup.add(reportMeta);

        return popup;
    }

    @Override
    public void dispose() {
        // Detaches this listener before the superclass disposes, and skips that step when the text
        // area is null.
        if (expressionTA != null) {
            expressionTA.getDocument().removeDocumentListener(this);
        }
        super.dispose();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        firePropertyChange(EDITOR_CHANGED, null, expressionTA.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        firePropertyChange(EDITOR_CHANGED, null, expressionTA.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        firePropertyChange(EDITOR_CHANGED, null, expressionTA.getDocument());
    }

    /**
     * Menu action that replaces the current selection, or inserts at the caret, with the property
     * name wrapped in braces. The one-argument form uses the same text for the label and the
     * property.
     */
    private class InsertReportProp extends AbstractAction {
        private final String propertyName;

        private InsertReportProp(String propertyName) {
            this(propertyName, propertyName);
        }

        private InsertReportProp(String actionName, String propertyName) {
            super(actionName);
            this.propertyName = propertyName;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // For the label "Path" with property "Report.Path", this inserts {Report.Path}.
            expressionTA.setSelectedText("{" + propertyName + "}");
        }
    }
}
