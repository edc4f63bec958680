/*
 * Edits a plain SQL query for a report. The constructor loads the query text into a
 * TSQL-highlighted expression editor, and the sidebar loads the datasource choice and the
 * sample-limit settings from the same config. getConfigObject reads all of them back from the
 * widgets into a new SimpleSqlQueryConfig, so the config passed in is never changed by this panel.
 * The sidebar's browser action copies the current datasource and editor text into the designer's
 * shared query browser. The static factory builds default configs and wraps a config of this type
 * in a new panel.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.SimpleSqlQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.language.LanguageSpecManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SimpleSqlQueryConfigPanel extends QueryConfigPanel {
    /**
     * createConfigPanel casts the config to SimpleSqlQueryConfig, so it must only be given configs
     * of that type, such as those built by newConfigObject from
     * SimpleSqlQueryConfig.createDefault().
     */
    public static final QueryConfigFactory FACTORY = new AbstractQueryConfigFactory(
            "com.ia.simple-query",
            "reporting.Data.Query.SimpleSqlQuery",
            "query") {
        @Override
        public QueryConfig newConfigObject() {
            return SimpleSqlQueryConfig.createDefault();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource report, QueryConfig configObject) {
            return new SimpleSqlQueryConfigPanel(context, report, (SimpleSqlQueryConfig) configObject);
        }
    };

    private final DesignerContext context;
    private final ReportResource report;
    /**
     * Read only to seed the widgets; edits are returned as a new object from getConfigObject
     * instead of being written back here.
     */
    private final SimpleSqlQueryConfig config;

    private final ReportExpressionEditor queryField;
    private final DatasourceComboBox datasource = new DatasourceComboBox(true);

    /**
     * The model allows 1 up to Integer.MAX_VALUE in steps of 10, so zero or negative limits cannot
     * be entered; the starting 100 is replaced by the config's value when the sidebar is built.
     */
    private final JSpinner limit = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
    private final JCheckBox sampleLimitEnabled = new JCheckBox(BundleUtil.i18n("reporting.Data.Query.Limit"));

    protected SimpleSqlQueryConfigPanel(DesignerContext context, ReportResource report, SimpleSqlQueryConfig config) {
        super(new BorderLayout());

        this.context = context;
        this.report = report;
        this.config = config;

        queryField = new ReportExpressionEditor(context, report);

        // The TSQL spec is applied whatever datasource is selected, so highlighting does not
        // change with the database.
        LanguageSpec sqlLanguageSpec = LanguageSpecManager.getInstance().getLanguageSpec("TSQL");
        sqlLanguageSpec.configureCodeEditor(queryField.getCodeEditor());

        queryField.getCodeEditor().setLineNumberVisible(false);
        // Tabs stay as typed, so the text read back in getConfigObject keeps them.
        queryField.getCodeEditor().setReplaceTabWithSpace(false);
        queryField.getCodeEditor().setText(config.getQuery());

        JPanel queryPanel = new JPanel(new MigLayout());
        queryPanel.add(HeaderLabel.forKey("reporting.Data.Query.QueryHeader"), "wrap 0");
        queryPanel.add(queryField, "gapleft 2px, push, grow");

        add(queryPanel, BorderLayout.CENTER);
    }

    @Override
    public Optional<JPanel> createSidebarPanel() {
        datasource.setSelectedDatasource(config.getDatabase());

        limit.setValue(config.getSampleLimit());

        sampleLimitEnabled.setSelected(config.isUseSampleLimit());
        sampleLimitEnabled.setFont(HeaderLabel.FONT);
        sampleLimitEnabled.setHorizontalTextPosition(SwingConstants.LEFT);
        sampleLimitEnabled.setMargin(new Insets(0, 0, 0, 0));

        Action queryBrowserAction =
                new AbstractAction(BundleUtil.i18n("reporting.Data.OpenBrowser"), VectorIcons.get("db-query-browser")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The browser is opened before the datasource and text are pushed, and
                        // both come from the live widgets, not from the stored config.
                        QueryBrowser browser = context.getQueryBrowserPanel();
                        browser.open();
                        browser.setSelectedDatabase(datasource.getSelectedDatasource());
                        browser.setQuery(queryField.getCodeEditor().getText());
                    }
                };

        JPanel sidebar = new JPanel(new MigLayout("ins 0"));
        sidebar.add(HeaderLabel.forKey("reporting.Data.Query.Database"), "wrap 0");
        sidebar.add(datasource, "gapleft 2px, pushx, growx");
        sidebar.add(new JideToolbarButton(queryBrowserAction), "wrap u");
        sidebar.add(sampleLimitEnabled, "pad 0 -2 0 0, wrap 0");
        sidebar.add(limit, "gapleft 2px");

        EnablerItemListener.install(sampleLimitEnabled, false, new JComponent[]{limit});

        return Optional.of(sidebar);
    }

    @Override
    public QueryConfig getConfigObject() {
        SimpleSqlQueryConfig queryConfig = new SimpleSqlQueryConfig();
        queryConfig.setQuery(queryField.getCodeEditor().getText());
        queryConfig.setDatabase(datasource.getSelectedDatasource());

        try {
            // commitEdit moves text typed into the spinner into its model so getValue sees it. If
            // the text does not parse, the model keeps its last valid value, e.g. typing "abc"
            // over 250 still yields 250.
            limit.commitEdit();
        } catch (ParseException e) {
        }
        queryConfig.setUseSampleLimit(sampleLimitEnabled.isSelected());

        // Reads the committed value, so it is always within the model's 1 to Integer.MAX_VALUE
        // range.
        int limitValue = TypeUtilities.toInteger(limit.getValue());
        queryConfig.setSampleLimit(limitValue);

        return queryConfig;
    }

    @Override
    public void dispose() {
        // The expression editor is released before the base class cleanup runs.
        queryField.dispose();
        super.dispose();
    }
}
