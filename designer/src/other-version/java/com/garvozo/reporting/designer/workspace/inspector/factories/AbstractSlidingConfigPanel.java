/*
 * Hosts a subclass's main panel as the first pane of a sliding pane and can slide a titled
 * sub-panel in over it, then slide back. A subclass calls initSlider once to install its main
 * panel, then slide for each sub-panel; the back button in the sub-panel's title row returns to
 * the main panel, removes the sub-panel and runs the sub-panel's callback. The same callback is
 * stored in commitCallback so that commitEdit can apply it while the sub-panel is open.
 * buildDataDescriptor separately builds a dictionary type descriptor of report parameters and data
 * source keys.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSlidingConfigPanel extends ShapeConfigPanel {

    private final SlidingPane slider;
    /**
     * Set by slide and cleared by the back action, so commitEdit only runs the callback of the
     * sub-panel that is currently open.
     */
    private Runnable commitCallback;

    protected AbstractSlidingConfigPanel() {
        super(new BorderLayout());
        commitCallback = null;
        slider = new SlidingPane();
    }

    /**
     * Must run before slide, because slide and the back action assume the main panel sits at pane
     * index 0 and the sub-panel at index 1.
     */
    protected void initSlider(JComponent mainPanel) {
        slider.add(mainPanel);
        add(slider, BorderLayout.CENTER);
    }

    /**
     * Expects only the main panel in the slider: it always selects pane 1, and the back action
     * always removes pane 1.
     */
    protected void slide(JComponent component, String titleKey, Runnable callback) {
        commitCallback = callback;
        // The title row with its back button is stacked above the given component, with a 10px gap
        // between them.
        JPanel holder = new JPanel(new MigLayout("fill"));
        holder.add(new TitlePanel(titleKey, callback), "pushx, growx, wrap 10px");
        holder.add(component, "push, grow");
        slider.add(holder);

        // make sure the slider sees the new pane...
        slider.revalidate();

        // and then transition
        EventQueue.invokeLater(() -> slider.setSelectedPane(1));
    }

    /**
     * Runs the open sub-panel's callback; once the back button has cleared the field, a commit
     * does nothing here.
     */
    @Override
    public void commitEdit() {
        if (commitCallback != null) {
            commitCallback.run();
        }
    }

    /**
     * Each report parameter becomes an item with its name, its default value and a lazily built
     * type from its parameter type. Each data source whose id is found in the designer registry
     * and whose factory yields a data key adds only that key, converted to a string, with no value
     * or type. Data sources with an unknown id or without a key are skipped.
     */
    protected static @NotNull TypeDescriptor buildDataDescriptor(ReportingResourceEditor editor) {
        TypeDescriptor.Builder dataDescriptor = TypeDescriptor.Dictionary.toBuilder();

        ReportDataConfiguration reportData = editor.getReportResource().getDataConfig();

        for (ReportParameter parameter : reportData.getParameters()) {
            dataDescriptor.addItem(parameter.getName(), parameter.getDefaultValue(), () ->
                TypeDescriptor.of(parameter.getType()));
        }

        DesignerDataSourceRegistry registry = DesignerDataSourceRegistry.get(editor.getDesignerContext());
        for (DataSourceConfig datasource : reportData.getDatasources()) {
            Optional<DataSourceConfigFactory> dsConfigFactory = registry.findDataSource(datasource.getDataSourceId());
            if (dsConfigFactory.isPresent()) {
                Optional<?> dataKey = dsConfigFactory.get().getDataKeyForConfigObject(datasource.getConfigObject());
                if (dataKey.isPresent()) {
                    String actualKey = TypeUtilities.toString(dataKey.get());
                    dataDescriptor.addItem(actualKey);
                }
            }
        }

        return dataDescriptor.build();
    }

    /**
     * Header row for a sub-panel: a back button, then the localized title centered in the
     * remaining width, underlined by a one-pixel border in the same color as the title.
     */
    private class TitlePanel extends JPanel {

        final Runnable callback;

        TitlePanel(String titleKey, Runnable callback) {
            super(new MigLayout("ins 0 0 5 0"));

            this.callback = callback;
            JideToolbarButton backButton = new JideToolbarButton(backAction);
            add(backButton);

            Color color = new Color(0x1A3143);
            HeaderLabel label = new HeaderLabel(BundleUtil.i18n(titleKey));
            label.setForeground(color);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            add(label, "pushx, growx, gapright 20px");

            setBorder(new MatteBorder(0, 0, 1, 0, color));
        }

        /**
         * Field initializers run before the constructor body, so this action already exists when
         * the constructor builds the back button from it.
         */
        private final Action backAction = new AbstractAction("Back to chart options", VectorIcons.get("carat-left")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pane 0 is shown first; pane 1 is only removed 250 ms later, so the slide back
                // still has it to animate from.
                slider.setSelectedPane(0);

                // Remove the sub pane once the slide back has had time to finish.
                EDTUtil.invokeLater(() -> {
                    slider.remove(1);
                    slider.revalidate();
                }, 250);

                // The callback runs in a later event-queue turn, after this handler has finished
                // and commitCallback is already null.
                EventQueue.invokeLater(callback);

                commitCallback = null;
            }
        };
    }
}
