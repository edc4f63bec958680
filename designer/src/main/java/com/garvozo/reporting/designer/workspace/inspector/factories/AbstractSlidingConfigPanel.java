/*
 * Base for shape config panels that show a main panel and can slide a second, titled sub-panel
 * over it. initSlider places the main panel at pane index 0, and slide appends a holder at index
 * 1, switches to it on a later event-queue turn and records its callback as the pending commit.
 * While the sub-panel is open, commitEdit runs that callback. The title's back action returns to
 * pane 0, removes the sub-panel after a 250 ms delay, queues the callback and clears the pending
 * commit. The static buildDataDescriptor builds a dictionary type descriptor of the report's
 * parameters and data source keys.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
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
     * Set by slide and cleared by the back action; null means no sub-panel callback is pending.
     */
    private Runnable commitCallback = null;

    protected AbstractSlidingConfigPanel() {
        super(new BorderLayout());
        slider = new SlidingPane();
    }

    /**
     * Must run before slide so that the main panel occupies pane index 0, the index the back
     * action returns to.
     */
    protected void initSlider(JComponent mainPanel) {
        slider.add(mainPanel);
        add(slider, BorderLayout.CENTER);
    }

    protected void slide(JComponent component, String titleKey, Runnable callback) {
        commitCallback = callback;
        JPanel holder = new JPanel(new MigLayout("fill"));
        holder.add(new TitlePanel(titleKey, callback), "pushx, growx, wrap 10px");
        holder.add(component, "push, grow");
        slider.add(holder);
        slider.revalidate();
        // The switch to pane 1 is deferred to a later event-queue turn, after the holder has been
        // added and revalidated.
        EventQueue.invokeLater(() -> slider.setSelectedPane(1));
    }

    @Override
    public void commitEdit() {
        // Subclasses that call super.commitEdit first therefore run the open sub-panel's callback
        // before their own writes.
        if (commitCallback != null) {
            commitCallback.run();
        }
    }

    @NotNull
    protected static TypeDescriptor buildDataDescriptor(final ReportingResourceEditor editor) {
        // Each parameter becomes an item with its name, default value and a lazily supplied type.
        // A data source adds a key-only item only when the registry has a factory for its id and
        // that factory yields a key; otherwise it is skipped.
        TypeDescriptor.Builder dataDescriptor = TypeDescriptor.Dictionary.toBuilder();
        ReportDataConfiguration reportData = editor.getReportResource().getDataConfig();

        for (ReportParameter parameter : reportData.getParameters()) {
            dataDescriptor.addItem(parameter.getName(),
                                   parameter.getDefaultValue(),
                                   () -> TypeDescriptor.of(parameter.getType()));
        }

        DesignerDataSourceRegistry registry = DesignerDataSourceRegistry.get(editor.getDesignerContext());
        for (DataSourceConfig datasource : reportData.getDatasources()) {

            Optional<DataSourceConfigFactory> dsConfigFactory = registry.findDataSource(datasource.getDataSourceId());
            if (dsConfigFactory.isPresent()) {
                Optional<String> dataKey = dsConfigFactory.get().getDataKeyForConfigObject(datasource);
                if (dataKey.isPresent()) {
                    dataDescriptor.addItem(dataKey.get());
                }
            }
        }

        return dataDescriptor.build();
    }

    private class TitlePanel extends JPanel {

        final Runnable callback;

        TitlePanel(String titleKey, Runnable callback) {
            // MigLayout insets of 0 on top, left and right and 5 on the bottom separate the title
            // from the bottom rule.
            super(new MigLayout("ins 0 0 5 0"));
            this.callback = callback;
            JideToolbarButton backButton = new JideToolbarButton(backAction);
            add(backButton);

            // The same colour is used for the label text and the 1-pixel bottom border.
            Color color = new Color(0x1a3143);
            HeaderLabel label = new HeaderLabel(BundleUtil.i18n(titleKey));
            label.setForeground(color);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            add(label, "pushx, growx, gapright 20px");
            setBorder(new MatteBorder(0, 0, 1, 0, color));
        }

        private final Action backAction = new AbstractAction("Back to chart options",
                                                             VectorIcons.get("carat-left")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pane 0 is shown at once, and pane 1 is removed only 250 ms later, not
                // immediately.
                slider.setSelectedPane(0);
                EDTUtil.invokeLater(() -> {
                    slider.remove(1);
                    slider.revalidate();
                }, 250);

                // The callback is queued to run once, and commitCallback is cleared at once so
                // that a commitEdit arriving before or after it does not run it again.
                EventQueue.invokeLater(callback);
                commitCallback = null;
            }
        };
    }
}
