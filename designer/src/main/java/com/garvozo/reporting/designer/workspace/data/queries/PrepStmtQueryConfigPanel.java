/*
 * Provides the report designer's editor for a data source defined by a parameterized SQL query.
 * Text edits in the SQL editor trigger a deferred rescan that records the character offset of each
 * `?` placeholder, and ParamPanel keeps one expression editor per placeholder. The sidebar holds
 * the datasource, builder syntax, builder toggle and sample limit. Turning the toggle on inserts a
 * visual query builder above the text editor; it loads table metadata in the background and writes
 * its generated SQL back into the text editor, which stays read-only until the toggle is turned
 * off. The constructor loads only the query and expressions, and createSidebarPanel loads the
 * rest, because getConfigObject reads every widget back into a new config.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.adbs.ast.KeywordFormat;
import com.adbs.ast.MetadataField;
import com.adbs.ast.MetadataTable;
import com.adbs.querybuilder.PlainTextSQLBuilder;
import com.adbs.querybuilder.QueryBuilder;
import com.adbs.querybuilder.QueryBuilderException;
import com.adbs.querybuilder.SQLUpdatedEvent;
import com.adbs.querybuilder.SQLUpdatedEventListener;
import com.adbs.syntax.AccessSyntaxProvider;
import com.adbs.syntax.BaseSyntaxProvider;
import com.adbs.syntax.DB2SyntaxProvider;
import com.adbs.syntax.FirebirdSyntaxProvider;
import com.adbs.syntax.InformixSyntaxProvider;
import com.adbs.syntax.MSSQLSyntaxProvider;
import com.adbs.syntax.MySQLSyntaxProvider;
import com.adbs.syntax.OracleSyntaxProvider;
import com.adbs.syntax.PostgreSQLSyntaxProvider;
import com.adbs.syntax.SQL2003SyntaxProvider;
import com.adbs.syntax.SQL92SyntaxProvider;
import com.adbs.syntax.SQLiteSyntaxProvider;
import com.adbs.syntax.SybaseSyntaxProvider;
import com.adbs.syntax.TeradataSyntaxProvider;
import com.adbs.syntax.UniversalSyntaxProvider;
import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.PrepStmtQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.highlight.DefaultHighlighter;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PrepStmtQueryConfigPanel extends QueryConfigPanel {
    /**
     * Registers this panel type. The factory casts the incoming config to PrepStmtQueryConfig, so
     * it must only be given configs of that class.
     */
    public static final QueryConfigFactory FACTORY = new AbstractQueryConfigFactory("com.ia.prepstmt",
                                                                                        "reporting.Data.ParamSQLQuery",
                                                                                        "query") {
        public QueryConfig newConfigObject() {
            return PrepStmtQueryConfig.createDefault();
        }

        public QueryConfigPanel createConfigPanel(DesignerContext context,
                                                  ReportResource report,
                                                  QueryConfig configObject) {
            return new PrepStmtQueryConfigPanel(context, report, (PrepStmtQueryConfig) configObject);
        }
    };

    private final DesignerContext context;
    private final ReportResource report;
    private final PrepStmtQueryConfig config;

    /**
     * Holds the SQL text that is saved and scanned for placeholders. The builder pane writes into
     * it rather than keeping SQL of its own.
     */
    private final CodeEditor queryField = CodeEditorFactory.newSQLEditor();
    private final DatasourceComboBox datasource = new DatasourceComboBox(true);
    private final BuilderSyntaxComboBox builderSyntax = new BuilderSyntaxComboBox();

    /**
     * The spinner starts at 100 with a minimum of 1 and a step of 10. It shows the saved limit
     * only once createSidebarPanel has run.
     */
    private final JSpinner limit = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
    private final JCheckBox sampleLimitEnabled = new JCheckBox(BundleUtil.i18n("reporting.Data.Query.Limit"));
    private final JToggleButton builderToggle = new JToggleButton(BundleUtil.i18n("reporting.Data.Builder.Toggle"),
                                                                  VectorIcons.get("query-builder"));

    private final ParamPanel paramPanel;

    private final JideSplitPane split;
    /**
     * Non-null only while the builder toggle is on and the builder pane was built without error.
     */
    private QueryBuilderPanel builderPanel;
    /**
     * Each document change requests a placeholder rescan through coalescingInvokeLater with a 200
     * delay, so the query is not tokenized once per keystroke.
     */
    private final CatchAllListener queryFieldListener = new CatchAllListener() {
        protected void onChange() {
            EDTUtil.coalescingInvokeLater(sqlFieldUpdated, 200);
        }
    };

    protected PrepStmtQueryConfigPanel(DesignerContext context, ReportResource report, PrepStmtQueryConfig config) {
        super(new MigLayout("ins 0"));
        this.context = context;
        this.report = report;
        this.config = config;

        // The listener is attached before the saved query is set, so loading the text also
        // schedules the first placeholder scan.
        queryField.getDocument().addDocumentListener(queryFieldListener);
        queryField.setText(config.getQuery());
        // The panel starts with no placeholder positions, so it stays hidden until the scan
        // reports at least one.
        paramPanel = new ParamPanel(config);

        final JPanel top = new JPanel(new MigLayout());
        top.add(HeaderLabel.forKey("reporting.Data.Query.QueryHeader"), "wrap 0");
        top.add(queryField, "gapleft 2px, push, grow");

        // The split starts with only the text editor. The builder pane is inserted at index 0
        // above it and removed from index 0 again.
        split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.addPane(top);
        add(split, "push, grow");
        // With hidemode 3, the hidden parameter panel takes no space, which lets the query area
        // fill the panel when there are no placeholders.
        add(paramPanel, "newline, pushx, growx, hmin 125px, hmax 300px, hidemode 3");
    }

    /**
     * Visual query builder pane, created each time the toggle is turned on. It snapshots the
     * current query, parses it, starts loading metadata and listens to the shared datasource and
     * syntax combos until destroy() detaches it.
     */
    private class QueryBuilderPanel extends JPanel {
        private QueryBuilder builder;
        private PlainTextSQLBuilder sqlBuilder;
        private LoadingLabel loadingLabel = new LoadingLabel();

        public QueryBuilderPanel(BaseSyntaxProvider syntax) throws QueryBuilderException {
            super(new MigLayout());

            builder = new QueryBuilder();

            builder.getQueryStructureTreeOptions().setTreeVisible(false);
            builder.setTabsVisible(false);
            builder.setUnionNavBarVisible(false);
            builder.setSyntaxProvider(syntax);

            sqlBuilder = new PlainTextSQLBuilder();
            sqlBuilder.setQueryBuilder(builder);
            sqlBuilder.setKeywordFormat(KeywordFormat.UpperCase);
            // Every SQL change made in the builder overwrites the text editor, and that change
            // reaches the document listener and triggers a placeholder rescan.
            sqlBuilder.addSQLUpdatedEventListener(new SQLUpdatedEventListener() {
                public void sqlUpdatedEventOccurred(SQLUpdatedEvent event) {
                    queryField.setText(sqlBuilder.getSQL());
                }
            });

            // The loading label is positioned over the whole pane so it covers the builder while
            // metadata is loading.
            add(loadingLabel, "pos 0 0 100% 100%");
            add(HeaderLabel.forKey("reporting.Data.Builder"), "wrap 1");
            add(builder, "gapleft 2px, push, grow, wrap u");
            // applyAction and cancelAction are field initializers, so they are already set when
            // the constructor body reaches this point.
            add(new JButton(applyAction), "split, ax 50%");
            add(new JButton(cancelAction), "");

            setPreferredSize(new Dimension(200, 200));

            // Snapshot of the text before the builder changes anything. The cancel action restores
            // it.
            originalQuery = queryField.getText();
            // This first parse happens before any table metadata exists. LoadMetadataTask.done()
            // parses the same text again once the tables are known.
            sqlBuilder.setSQL(originalQuery);
            new LoadMetadataTask(datasource.getSelectedDatasource(), originalQuery)
                    .execute();

            // These listeners are registered last, after the builder calls that can throw
            // QueryBuilderException. A failed construction therefore leaves nothing attached to
            // the shared combos.
            datasource.addItemListener(datasourceItemListener);
            builderSyntax.addItemListener(syntaxItemListener);
        }

        /**
         * The builder has already copied its SQL into the text editor, so applying only turns the
         * toggle off. The toggle listener then removes the pane and makes the editor editable
         * again.
         */
        private final Action applyAction = new BaseAction("Actions.Apply") {
            public void actionPerformed(ActionEvent e) {
                builderToggle.setSelected(false);
            }
        };

        /**
         * Turning the toggle off first removes the builder pane. The text is then reset to the
         * snapshot, which discards everything the builder wrote.
         */
        private final Action cancelAction = new BaseAction("Actions.Cancel") {
            public void actionPerformed(ActionEvent e) {
                builderToggle.setSelected(false);
                queryField.setText(originalQuery);
            }
        };

        private final String originalQuery;

        /**
         * Must run before the pane is discarded. Otherwise the combos keep calling listeners that
         * belong to a pane no longer shown.
         */
        public void destroy() {
            datasource.removeItemListener(datasourceItemListener);
            builderSyntax.removeItemListener(syntaxItemListener);
        }

        /**
         * Reloads metadata for the newly selected datasource, using the current editor text, which
         * already reflects the builder's SQL.
         */
        private final ItemListener datasourceItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    new LoadMetadataTask(datasource.getSelectedDatasource(), queryField.getText()).execute();
                }
            }
        };

        /**
         * Re-parses the current builder SQL under the newly chosen syntax. If that fails, the
         * builder is restored to the old provider and the combo is set back to the old class in a
         * later event. That reselection fires SELECTED again, but it then finds both providers of
         * the same class and returns at once.
         */
        private final ItemListener syntaxItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final BaseSyntaxProvider oldSyntax = builder.getSyntaxProvider();
                    BaseSyntaxProvider newSyntax = builderSyntax.getSyntaxProvider();
                    // Classes are compared because getSyntaxProvider returns a new instance on
                    // every call, so comparing instances would never find a match.
                    if (oldSyntax.getClass() == newSyntax.getClass()) return;

                    final String query = sqlBuilder.getSQL();

                    try {
                        builder.setSyntaxProvider(newSyntax);
                        sqlBuilder.setSQL(query);
                    } catch (QueryBuilderException ex) {
                        ErrorUtil.showError(BundleUtil.i18n("reporting.Data.Builder.SyntaxFailed"), ex);
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                builderSyntax.setSelectedItem(oldSyntax.getClass());
                            }
                        });
                        builder.setSyntaxProvider(oldSyntax);
                        sqlBuilder.setSQL(query);
                    }
                }
            }
        };

        /**
         * Carries one table's name and its columns from the worker thread to done().
         */
        private static class Table {
            public String name;
            public List<DatasourceRpc.ColumnMetaInfo> columns;

            private Table(String name) {
                this.name = name;
            }
        }

        /**
         * Fetches tables and columns off the event thread, then rebuilds the builder's metadata in
         * done(). The constructor shows the loading overlay, and done() hides it in its finally
         * block, so the overlay is hidden whether the load succeeds, fails or is interrupted.
         */
        private class LoadMetadataTask extends SwingWorker<List<Table>, Void> {
            private final String datasource;
            private final String query;

            private LoadMetadataTask(String datasource, String query) {
                this.datasource = datasource;
                this.query = query;
                loadingLabel.setVisible(true);
            }

            /**
             * Makes one listColumns call per table after listTables. Any exception is thrown again
             * from get() in done(), wrapped in an ExecutionException.
             */
            protected List<Table> doInBackground() throws Exception {
                final ArrayList<Table> tables = new ArrayList<Table>();
                for (String s : PlatformRpcInstances.DATASOURCE_RPC.listTables(datasource)) {
                    Table tbl = new Table(s);
                    tbl.columns = PlatformRpcInstances.DATASOURCE_RPC.listColumns(datasource, s);
                    tables.add(tbl);
                }
                return tables;
            }

            @Override
            protected void done() {
                try {
                    // get() throws before the container is cleared, so a failed load leaves the
                    // previous metadata in place.
                    final List<Table> tables = get();
                    builder.getMetadataContainer().clear();
                    // The table and field additions are wrapped in begin and end update calls so
                    // the builder receives them as one batch.
                    builder.getMetadataContainer().beginUpdate();
                    for (Table table : tables) {
                        MetadataTable metaTable =
                                builder.getMetadataContainer().addTable(null, table.name, false, null);
                        metaTable.beginUpdate();
                        for (DatasourceRpc.ColumnMetaInfo column : table.columns) {
                            MetadataField field = metaTable.getFields().addField(column.columnName());
                            field.beginUpdate();
                            field.setFieldType(column.dataType());
                            field.setPrimaryKey(column.primaryKey());
                            field.endUpdate();
                        }
                        metaTable.endUpdate();
                    }
                    builder.getMetadataContainer().endUpdate();
                    // Parses the text captured when the task was created, not the editor's current
                    // text, so table references can now resolve against the loaded metadata.
                    sqlBuilder.setSQL(query);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    ErrorUtil.showError("Error listing columns", e.getCause());
                } finally {
                    loadingLabel.setVisible(false);
                    revalidate();
                    repaint();
                }
            }
        }
    }

    /**
     * The items are provider Class objects rather than instances, so the selection can be saved as
     * a class name and instantiated when needed. There are fourteen choices, and Universal is the
     * default.
     */
    private class BuilderSyntaxComboBox extends JComboBox {
        public BuilderSyntaxComboBox() {
            super(new Class[]{
                    SQL2003SyntaxProvider.class,
                    SybaseSyntaxProvider.class,
                    MSSQLSyntaxProvider.class,
                    SQL92SyntaxProvider.class,
                    AccessSyntaxProvider.class,
                    PostgreSQLSyntaxProvider.class,
                    InformixSyntaxProvider.class,
                    OracleSyntaxProvider.class,
                    UniversalSyntaxProvider.class,
                    DB2SyntaxProvider.class,
                    MySQLSyntaxProvider.class,
                    SQLiteSyntaxProvider.class,
                    FirebirdSyntaxProvider.class,
                    TeradataSyntaxProvider.class,
            });

            setSelectedItem(UniversalSyntaxProvider.class);
            setRenderer(new ComboListCellRenderer() {
                public Component getListCellRendererComponent(JList jList,
                                                              Object obj,
                                                              int i,
                                                              boolean b,
                                                              boolean b1) {
                    super.getListCellRendererComponent(jList, obj, i, b, b1);
                    if (obj != null) {
                        Class clazz = (Class) obj;
                        String name = clazz.getSimpleName();
                        // Strips the fourteen-character "SyntaxProvider" suffix for display. For
                        // example, "MySQLSyntaxProvider" has 19 characters, and left(name, 5)
                        // gives "MySQL".
                        setText(StringUtils.left(name, name.length() - "SyntaxProvider".length()));
                    }
                    return this;
                }
            });
            setToolTipText(BundleUtil.i18n("reporting.Data.Builder.SyntaxTooltip"));
        }

        /**
         * Creates a new provider through its no-argument constructor on each call. Any failure,
         * including a null selection, is rethrown as an unchecked RuntimeException.
         */
        public BaseSyntaxProvider getSyntaxProvider() {
            Class clz = (Class) getSelectedItem();
            try {
                return (BaseSyntaxProvider) clz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Counts characters read so token positions in the query text can be located
    private class CountingReader extends StringReader {
        /**
         * Counts every read() call, including the final read that returns end of input.
         */
        int count;

        CountingReader(String s) {
            super(s);
        }

        /**
         * StreamTokenizer pulls characters one at a time through read(), so the count equals the
         * position just past the last character it has consumed, including lookahead.
         */
        public int read() throws IOException {
            count++;
            return super.read();
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Tokenizes the query and records the offset of each `?` token. The default quote handling
     * makes '?' inside a string literal part of a quoted token, so it is not counted. A run of
     * adjacent `?` tokens counts only once because last must differ. For "id = ?", the count is 6
     * after the `?` is read, so the recorded offset is 5.
     */
    private final Runnable sqlFieldUpdated = new Runnable() {
        public void run() {
            List<Integer> parameters = new ArrayList<Integer>();

            String query = queryField.getText();

            CountingReader countingReader = new CountingReader(query);
            StreamTokenizer tok = new StreamTokenizer(countingReader);
            // By default, StreamTokenizer treats '/' as a comment start and skips the rest of the
            // line, which would hide any placeholders after a division sign.
            tok.ordinaryChar('/'); //don't parse / as a comment start

            try {
                int last = 0;
                while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                    if (tok.ttype == '?' && last != '?') {
                        parameters.add(countingReader.getCount() - 1);
                    }
                    last = tok.ttype;
                }
            } catch (IOException ignored) {
            }
            // Passes the full offset list, not just its size. Inserting text before a placeholder
            // shifts the offsets and rebuilds the editors even when the count is unchanged.
            paramPanel.updateParamCount(parameters);
        }
    };

    /**
     * Shows one expression editor per placeholder. expressions can be longer than parameters:
     * entries are never removed, so deleting a placeholder and adding it back brings back its
     * earlier expression.
     */
    private class ParamPanel extends JScrollPane {
        private final ScrollablePanel innerPanel;
        /**
         * Offsets of the placeholders from the last scan, matched by index to expressions and
         * editors.
         */
        List<Integer> parameters = Collections.emptyList();
        List<String> expressions = new ArrayList<String>();
        List<QueryParamEditor> editors = new ArrayList<QueryParamEditor>();

        public ParamPanel(PrepStmtQueryConfig config) {
            expressions = new ArrayList<String>(config.getExpressions());
            innerPanel = new ScrollablePanel(new ColumnLayout(200));
            innerPanel.setScrollableTracksViewportWidth(true);
            setBorder(null);
            setViewportView(innerPanel);
            getViewport().setOpaque(false);
            rebuild();
        }

        /**
         * Trims the list to the current placeholder count. For example, with three stored
         * expressions and two placeholders, only the first two are returned.
         */
        public List<String> getExpressions() {
            List<String> expressionsPerParameter = new ArrayList<String>(parameters.size());
            for (int i = 0; i < parameters.size(); i++) expressionsPerParameter.add(expressions.get(i));
            return expressionsPerParameter;
        }

        /**
         * Disposes the old editors after removing any highlight they left on the query field, then
         * creates one editor per placeholder. The outer panel is revalidated because hiding this
         * panel changes the layout.
         */
        private void rebuild() {
            for (QueryParamEditor editor : editors) {
                editor.removeHighlight();
                editor.dispose();
            }

            editors.clear();

            innerPanel.removeAll();
            for (int i = 0; i < parameters.size(); i++) {
                QueryParamEditor editor = new QueryParamEditor(i);

                JPanel sub = new JPanel(new MigLayout());
                sub.add(new HeaderLabel(BundleUtil.i18n("reporting.Data.Query.ParameterNum", i + 1)), "wrap");
                sub.add(editor, "gapleft 2px, pushx, growx");
                innerPanel.add(sub);

                editors.add(editor);
            }
            innerPanel.revalidate();

            setVisible(!parameters.isEmpty());

            PrepStmtQueryConfigPanel.this.revalidate();
            PrepStmtQueryConfigPanel.this.repaint();
        }

        /**
         * Pads expressions with empty strings so every placeholder index has an entry before the
         * editors read them. Equal offset lists skip the rebuild, so editors keep their focus and
         * state.
         */
        public void updateParamCount(List<Integer> parameters) {
            if (!this.parameters.equals(parameters)) {
                if (expressions.size() < parameters.size()) {
                    int missing = parameters.size() - expressions.size();
                    for (int i = 0; i < missing; i++) expressions.add("");
                }
                this.parameters = parameters;

                rebuild();
            }
        }

        /**
         * Editor bound to one placeholder index. Gaining focus highlights that one `?` character
         * in the query field, and each edit is written back to expressions at the same index.
         */
        private class QueryParamEditor extends ReportExpressionEditor {
            private Object highlightKey = null;

            QueryParamEditor(final int index) {
                super(context, report, true);
                setExpression(expressions.get(index));

                getCodeEditor().addFocusListener(new FocusListener() {
                    public void focusGained(FocusEvent e) {
                        // The offset is looked up when focus is gained. This is valid because any
                        // change to the offset list rebuilds every editor with fresh indices.
                        Integer parameterLocation = parameters.get(index);

                        try {
                            highlightKey = queryField.getHighlighter().addHighlight(parameterLocation,
                                                                                           parameterLocation + 1,
                                                                                           new DefaultHighlighter.DefaultHighlightPainter(
                                                                                                   Color.CYAN));
                        } catch (BadLocationException e1) {
                            e1.printStackTrace();
                        }
                    }

                    public void focusLost(FocusEvent e) {
                        removeHighlight();
                    }
                });

                getCodeEditor().getDocument().addDocumentListener(new CatchAllListener() {
                    protected void onChange() {
                        expressions.set(index, getExpression());
                    }
                });
            }

            /**
             * Safe to call repeatedly. It runs on focus loss and again before the editor is
             * disposed during a rebuild.
             */
            public void removeHighlight() {
                if (highlightKey != null) {
                    queryField.getHighlighter().removeHighlight(highlightKey);
                    highlightKey = null;
                }
            }
        }
    }

    @Override
    public Optional<JPanel> createSidebarPanel() {
        // Widgets are filled from the config here rather than in the constructor, so the saved
        // datasource, limit and syntax appear only once the sidebar is created.
        datasource.setSelectedDatasource(config.getDatabase());
        limit.setValue(config.getSampleLimit());
        // Fixes the spinner's width at 45 and keeps its preferred height.
        limit.setPreferredSize(new Dimension(45, limit.getPreferredSize().height));
        sampleLimitEnabled.setSelected(config.isUseSampleLimit());

        // Restores the saved syntax by class name. A blank name or an unknown class leaves the
        // Universal default selected, and an unknown class is logged.
        String savedSyntax = config.getSyntaxClassname();
        if (StringUtils.isNotBlank(savedSyntax)) {
            try {
                Class saved = Class.forName(savedSyntax);
                builderSyntax.setSelectedItem(saved);
            } catch (ClassNotFoundException e) {
                LogUtil.getLogger("reporting.SQLBuilder").warn("Invalid saved syntax.", e);
            }
        }

        sampleLimitEnabled.setFont(HeaderLabel.FONT);
        sampleLimitEnabled.setHorizontalTextPosition(SwingConstants.LEFT);
        sampleLimitEnabled.setMargin(new Insets(0, 0, 0, 0));

        builderToggle.addItemListener(builderToggleListener);

        // Opened from the right-click menu on the datasource dropdown. It passes the selected
        // datasource to the query browser, and passes the query only when it is not blank.
        Action queryBrowserAction = new AbstractAction(BundleUtil.i18n("reporting.Data.OpenBrowser"),
                                                       VectorIcons.get("db-query-browser")) {
            public void actionPerformed(ActionEvent e) {
                QueryBrowser browser = context.getQueryBrowserPanel();
                browser.open();
                browser.setSelectedDatabase(datasource.getSelectedDatasource());
                if(StringUtils.isNotBlank(queryField.getText())) {
                    browser.setQuery(queryField.getText());
                }
            }
        };

        JPopupMenu menu = new JPopupMenu();
        menu.add(queryBrowserAction);
        datasource.getDropdown().setComponentPopupMenu(menu);

        JPanel sidebar = new JPanel(new MigLayout("ins 0", "[fill][grow]"));
        sidebar.add(HeaderLabel.forKey("reporting.Data.Query.Database"), "spanx 2, wrap 1");
        sidebar.add(datasource, "gapleft 2px, spanx 2, wrap");
        sidebar.add(HeaderLabel.forKey("reporting.Data.Builder"), "spanx 2, wrap 1");
        sidebar.add(builderToggle, "gapleft 2px, wrap 1");
        sidebar.add(builderSyntax, "gapleft 2px, wrap u");
        sidebar.add(sampleLimitEnabled, "pad 0 -2 0 0, spanx 2, wrap 1");
        sidebar.add(limit, "gapleft 2px");

        EnablerItemListener.install(sampleLimitEnabled, false, new JComponent[]{limit});

        return Optional.of(sidebar);
    }

    /**
     * Turning the toggle on builds a builder pane with the selected syntax, inserts it above the
     * editor and locks the editor. If that fails, the toggle is turned off in a later event;
     * because builderPanel stayed null, that DESELECTED event only makes the editor editable
     * again. Turning it off detaches and removes the pane.
     */
    private ItemListener builderToggleListener = new ItemListener() {
        public void itemStateChanged(ItemEvent evt) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                try {
                    builderPanel = new QueryBuilderPanel(builderSyntax.getSyntaxProvider());
                    split.insertPane(builderPanel, 0);
                    queryField.setEditable(false);
                } catch (QueryBuilderException qbe) {
                    ErrorUtil.showError(BundleUtil.i18n("reporting.Data.Builder.QueryFailed"), qbe);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            builderToggle.setSelected(false);
                        }
                    });
                }
            } else {
                if (builderPanel != null) {
                    builderPanel.destroy();
                    builderPanel = null;
                    split.removePane(0);
                }
                queryField.setEditable(true);
            }
            revalidate();
            repaint();
        }
    };

    @Override
    public QueryConfig getConfigObject() {
        // Always builds a new config from the current widget values instead of changing the one
        // passed in.
        PrepStmtQueryConfig query = new PrepStmtQueryConfig();
        query.setQuery(queryField.getText());
        query.setDatabase(datasource.getSelectedDatasource());
        if (builderSyntax.getSelectedItem() != null) {
            Class c = ((Class) builderSyntax.getSelectedItem());
            // The syntax is stored by class name so createSidebarPanel can restore it with
            // Class.forName.
            query.setSyntaxClassname(c.getName());
        }

        query.setExpressions(paramPanel.getExpressions());

        try {
            // Commits text typed into the spinner but not yet committed. If it cannot be parsed,
            // the last committed value is used.
            limit.commitEdit();
        } catch (ParseException e) {
        }

        query.setUseSampleLimit(sampleLimitEnabled.isSelected());
        int limitValue = TypeUtilities.toInteger(limit.getValue());
        query.setSampleLimit(limitValue);

        return query;
    }

    @Override
    public void dispose() {
        // The document listener is removed before disposal so that tearing down the editor
        // schedules no further placeholder rescan.
        queryField.getDocument().removeDocumentListener(queryFieldListener);
        queryField.dispose();

        // Disposes the expression editors that belong to the current placeholders.
        paramPanel.editors.forEach(ReportExpressionEditor::dispose);

        super.dispose();
    }
}
