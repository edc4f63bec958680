/*
 * Builds an H2 database and a named query in a temporary directory, writes a report design, starts
 * the designer, and drives the Data tab through small helpers that each run on the event thread.
 * Every helper finds its components again from the designer frame, and texts() and editor() always
 * look at the editor of the list item currently selected, so each step depends on what the
 * previous step selected or added. The test then checks the panel's key validation and the row
 * order, saves, reads the keys browser on the Design tab, and finally runs the report on the
 * gateway and searches its HTML.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.all;
import static com.garvozo.reporting.designer.TestDesigner.find;
import static com.garvozo.reporting.designer.TestDesigner.gateway;
import static com.garvozo.reporting.designer.TestDesigner.open;
import static com.garvozo.reporting.designer.TestDesigner.start;
import static com.garvozo.reporting.designer.TestDesigner.tab;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.designer.DesignerFrame;
import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.reporting.common.data.StaticReportDataObject.StaticDataFormat;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.TestDesigner.Step;
import com.garvozo.reporting.designer.workspace.data.DataPanel;
import com.garvozo.reporting.designer.workspace.data.sources.QueryDataSourceConfigPanel;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTextShape;
import com.jidesoft.list.GroupList;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Data tab as a new user works it in the designer window: parameters and data sources of every kind added,
 * edited, reordered and deleted, the keys browser fed from the gateway's sample data, and the saved report run by
 * the gateway with that data.
 */
class DataTabTest {

    /**
     * Set by the test before any helper runs; the helpers read it to find components, and it is
     * stopped in the finally block.
     */
    private DesignerMain designer;

    @Test
    void dataTabBuildsTheDataTheKeysBrowserAndGatewaySee(@TempDir Path dir) throws Exception {
        // DATABASE_TO_LOWER=TRUE folds unquoted identifiers to lower case. The connection is
        // closed before the designer opens the same file through db.main.url.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir + "/data;DATABASE_TO_LOWER=TRUE")) {
            // The customers and sales tables feed the parameterised query and its per-row
            // sub-query. For region East, Acme (id 1) sums 5 + 7 = 12 and Initech (id 3) sums 4,
            // which gives "Acme=12" and "Initech=4"; Globex is West and is left out. The history
            // and alarm rows are stamped two hours back so they fall between start (one day ago)
            // and end (now).
            c.createStatement().execute("CREATE TABLE customers(id INT, name VARCHAR, region VARCHAR);"
                + "INSERT INTO customers VALUES (1, 'Acme', 'East'), (2, 'Globex', 'West'), (3, 'Initech', 'East');"
                + "CREATE TABLE sales(customer_id INT, qty INT); INSERT INTO sales VALUES (1, 5), (1, 7), (3, 4);"
                + "CREATE TABLE tag_history(tagpath VARCHAR, t_stamp TIMESTAMP, tag_value DOUBLE);"
                + "INSERT INTO tag_history VALUES ('[default]Line/Temp', DATEADD('HOUR', -2, CURRENT_TIMESTAMP), 21.5);"
                + "CREATE TABLE alarm_events(event_id VARCHAR, journal VARCHAR, provider VARCHAR, source VARCHAR, "
                + "display_path VARCHAR, name VARCHAR, priority VARCHAR, state VARCHAR, event_time TIMESTAMP, "
                + "ack_user VARCHAR, notes VARCHAR, is_system BOOLEAN);"
                + "INSERT INTO alarm_events VALUES ('e1', 'journal', 'default', 'prov:default:/tag:Pump1:/alm:High', "
                + "'Pump 1', 'High', 'High', 'ActiveUnacked', DATEADD('HOUR', -2, CURRENT_TIMESTAMP), NULL, NULL, FALSE)");
        }
        Path project = dir.resolve("projects/demo");
        // The directory path under named-query becomes the item "Customers/ById" that is chosen at
        // 777.
        Files.createDirectories(project.resolve("ignition/named-query/Customers/ById"));
        Files.writeString(project.resolve("ignition/named-query/Customers/ById/query.sql"),
            "SELECT name FROM customers WHERE id = :id");
        writeReport(dir, "Data", design());
        // Points the default, tag history and alarm journal databases all at the same H2 file.
        designer = start(dir, "db.default=main", "db.main.url=jdbc:h2:${settings.dir}/data;DATABASE_TO_LOWER=TRUE",
            "taghistory.db=main", "alarms.db=main");
        try {
            // The window size decides which components are showing, and the helpers filter on
            // isShowing.
            edt(() -> {
                designer.getFrame().setSize(1600, 1000);
                open(designer, "Data");
                tab(designer.getFrame(), "reporting.Workspace.Data");
            });
            addParameter("area", "'East'", String.class);
            addParameter("start", "addDays(now(), -1)", Date.class);
            add("reporting.Data.StaticType", "orders", "customer,amount\nAcme,120.5\nGlobex,99");
            // a parameter added while the edited static source is selected keeps that source's edit
            addParameter("end", "now()", Date.class);
            add("reporting.Data.StaticType", "info", "{\"title\": \"Quarterly\"}");
            // The JSON format is chosen after the text is typed, and "JSON: Quarterly" in the
            // output depends on it.
            edt(() -> find(editor(), JComboBox.class, b -> true).setSelectedItem(StaticDataFormat.JSON));
            // At run time str(sample) renders as False, so the report line reads "Script: Hi East
            // False".
            add("reporting.Data.ScriptType", "greet", "    data['greeting'] = 'Hi ' + data['area'] + ' ' + str(sample)");

            // A SQL query with a parameter, on the chosen database, and a sub-query per row.
            add("reporting.Data.ParamSQLQuery.Name", "SELECT id, name FROM customers WHERE region = ? ORDER BY id", "customers");
            // texts() lists only showing, editable fields, so index 1 means whichever field is
            // second at this moment, not a fixed field.
            edt(() -> texts().get(1).setText("{area}"));
            // The database combo is picked out by its last item being "main".
            edt(() -> find(editor(), JComboBox.class, b -> "main".equals(b.getItemAt(b.getItemCount() - 1))).setSelectedItem("main"));
            // This Add button lies inside the query editor, which is the one listButton
            // deliberately skips; it adds the nested sub-query.
            edt(() -> find(editor(), AbstractButton.class, b -> "Actions.Add".equals(b.getToolTipText())).doClick());
            edt(() -> texts().get(0).setText("SELECT SUM(qty) AS total FROM sales WHERE customer_id = ?"));
            edt(() -> {
                texts().get(1).setText("{id}");
                // Naming the sub-query totals produces the key customers/totals/total and the
                // @totals.total@ cell in the table.
                texts().get(2).setText("totals");
            });

            add("reporting.Data.NamedQueryType.Name");
            edt(() -> {
                find(editor(), JComboBox.class, b -> true).setSelectedItem("Customers/ById");
                // Sets the id argument of the named query to 3, so the output reads "Named:
                // Initech".
                find(editor(), JTable.class, t -> true).setValueAt("3", 0, 3);
                texts().get(0).setText("named");
            });

            add("reporting.Data.TagHistType.Name");
            dragTagIntoQuery();
            edt(() -> {
                texts().get(0).setText("{start}");
                texts().get(1).setText("{end}");
                texts().get(2).setText("hist");
            });

            add("reporting.Data.AlarmJournalType.Name");
            edt(() -> {
                texts().get(0).setText("{start}");
                texts().get(1).setText("{end}");
                // The alarm journal's name field is the last editable field, so it is addressed
                // from the end.
                texts().get(texts().size() - 1).setText("journal");
            });

            // Reorder and delete: the journal moves above the tag history, a spare script goes.
            listButton("Actions.Up");
            add("reporting.Data.ScriptType");
            // Deletes the spare script that was just added and is still selected.
            listButton("Actions.Delete");

            // A mistake the panel checks: the parameter's name empty, then taken by a data source.
            select("area");
            // An array lets the lambda hand back the tooltips that are read on the event thread.
            String[] messages = new String[2];
            edt(() -> {
                texts().get(0).setText("");
                messages[0] = texts().get(0).getToolTipText();
                texts().get(0).setText("orders");
                messages[1] = texts().get(0).getToolTipText();
                // Restoring the name keeps the later key and report checks valid.
                texts().get(0).setText("area");
            });
            assertEquals("reporting.Data.InvalidKey", messages[0]);
            assertEquals("reporting.Data.DuplicateKey", messages[1]);
            // Parameters appear unnumbered and come first. SQL, named, alarm journal and tag
            // history sources all show as QueryType.
            assertEquals(List.of("area", "start", "end", "1 reporting.Data.StaticType - orders", "2 reporting.Data.StaticType - info",
                "3 reporting.Data.ScriptType - greet", "4 reporting.Data.QueryType - customers", "5 reporting.Data.QueryType - named",
                "6 reporting.Data.QueryType - journal", "7 reporting.Data.QueryType - hist"), rows());

            // Saved, the Design tab's keys browser shows the keys of the gateway's sample data.
            edt(() -> {
                ((DesignerFrame) designer.getFrame()).save();
                tab(designer.getFrame(), "reporting.Workspace.Design");
            });
            // Waits until the last key appears, because the browser fills in after the save.
            List<String> keys = keys(designer, "journal/displayPath");
            assertTrue(keys.containsAll(List.of("area", "start", "end", "orders/customer", "info/title", "greeting",
                "customers/name", "customers/totals/total", "named/name", "hist/Temp", "journal/displayPath")), keys.toString());
            // With aggregates shown, the nested relation gets them too.
            edt(() -> find(designer.getFrame(), JCheckBox.class, c -> "reporting.Keys.ShowAggregates".equals(c.getText())).doClick());
            keys = keys(designer, "customers/totals/count");
            assertTrue(keys.contains("customers/totals/count"), keys.toString());

            // The gateway runs the saved report with that data.
            String html = gateway(designer, "return system.report.executeReport(path='Data', project='demo', fileType='html')")
                .__tojava__(byte[].class) instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : "";
            for (String expected : new String[] {"CSV: Acme 120.5", "JSON: Quarterly", "Script: Hi East False", "Acme=12",
                "Initech=4", "Named: Initech", "Hist: 21.5", "Journal: Pump 1"}) {
                assertTrue(html.contains(expected), "report lacks " + expected + " in:\n" + html);
            }
        } finally {
            designer.stop();
        }
    }

    /** A report whose page shows one value of each data source. */
    private static ReportResource design() {
        RMDocument doc = new RMDocument();
        RMPage page = doc.addPage();
        String[] lines = {"CSV: @orders.customer@ @orders.amount@", "JSON: @info.title@", "Script: @greeting@",
            "Named: @named.name@", "Hist: @hist.Temp@", "Journal: @journal.displayPath@"};
        for (int i = 0; i < lines.length; i++) {
            // Each line sits 20 points below the one before; the sixth is at 36 + 20 * 5 = 136,
            // which stays clear of the table at 200.
            page.addChild(new RMTextShape(36, 36 + 20 * i, 540, 18, lines[i]));
        }
        // The table repeats its row for each row of customers, using the nested totals relation.
        page.addChild(new RMTable(36, 200, 540, "customers")).addRow(false, 18).addCell(540, "@name@=@totals.total@");
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        return report;
    }

    private void addParameter(String name, String defaultValue, Class<?> type) throws Exception {
        add("reporting.Data.NewParameter", name, defaultValue);
        edt(() -> find(editor(), JComboBox.class, b -> true).setSelectedItem(type));
    }

    /** Adds a parameter or data source from the Add menu and types the texts into its editor's first fields. */
    private void add(String menuItem, String... texts) throws Exception {
        listButton("Actions.Add");
        // Only the showing item is clicked. Clearing the selection path then closes the popup so
        // it does not cover later clicks.
        edt(() -> {
            find(null, JMenuItem.class, m -> menuItem.equals(m.getText()) && m.isShowing()).doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        // A separate event-thread step lets the editor of the new item appear before its fields
        // are filled.
        edt(() -> {
            for (int i = 0; i < texts.length; i++) {
                texts().get(i).setText(texts[i]);
            }
        });
    }

    /** Drags the tag from the query's tag browser into its selected tags, as the mouse does. */
    private void dragTagIntoQuery() throws Exception {
        // Carries the two screen points out of the event-thread lambda.
        Point[] from = new Point[2];
        edt(() -> {
            JTree tree = find(editor(), JTree.class, t -> true);
            // getRowCount grows as rows expand, so the loop also reaches the rows it has just
            // opened.
            for (int r = 0; r < tree.getRowCount(); r++) {
                tree.expandRow(r);
            }
            // The last row after full expansion is the tag that the check at 900 expects to be
            // "Temp".
            Rectangle row = tree.getRowBounds(tree.getRowCount() - 1);
            from[0] = tree.getLocationOnScreen();
            from[0].translate(row.x + 10, row.y + row.height / 2);
            from[1] = find(editor(), JTable.class, t -> true).getParent().getLocationOnScreen();
            from[1].translate(20, 10);
        });
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        robot.mouseMove(from[0].x, from[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty intermediate moves, 40 ms apart, make the drag register as a gesture; at i = 10
        // the pointer is halfway between the two points.
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(from[0].x + (from[1].x - from[0].x) * i / 20, from[0].y + (from[1].y - from[0].y) * i / 20);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits until the drop's events have been processed before the table is read.
        robot.waitForIdle();
        edt(() -> assertEquals("Temp", find(editor(), JTable.class, t -> true).getValueAt(0, 1)));
    }

    /** Clicks a button beside the data list (not one of a query's sub-query buttons). */
    private void listButton(String tip) throws Exception {
        // Both ancestor tests are needed because the query editor, which sits inside DataPanel,
        // has its own Add button.
        edt(() -> find(designer.getFrame(), AbstractButton.class, b -> tip.equals(b.getToolTipText()) && b.isShowing()
            && SwingUtilities.getAncestorOfClass(DataPanel.class, b) != null
            && SwingUtilities.getAncestorOfClass(QueryDataSourceConfigPanel.class, b) == null).doClick());
    }

    private void select(String text) throws Exception {
        edt(() -> {
            GroupList list = find(designer.getFrame(), GroupList.class, l -> true);
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Parameters match by exact label and data sources by their " - name" suffix; if
                // several rows match, the last one stays selected.
                if (label(list, i).equals(text) || label(list, i).endsWith(" - " + text)) {
                    list.setSelectedIndex(i);
                }
            }
        });
    }

    /** The texts of the data list's rows as shown, without the group headers. */
    private List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        edt(() -> {
            GroupList list = find(designer.getFrame(), GroupList.class, l -> true);
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Group headers are skipped, so only parameters and data sources are listed.
                if (!list.isGroupRow(i)) {
                    rows.add(label(list, i));
                }
            }
        });
        return rows;
    }

    /**
     * Renders the cell so the text is read exactly as the list displays it.
     */
    private static String label(GroupList list, int row) {
        return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row,
            false, false)).getText();
    }

    /** The keys that the Design tab's keys browser shows, once it shows the last one (or after ten seconds). */
    private static List<String> keys(DesignerMain designer, String last) throws Exception {
        List<String> keys = new ArrayList<>();
        // Polls up to 100 times at 100 ms, giving about ten seconds, and rebuilds the list each
        // pass.
        for (int i = 0; i < 100 && !keys.contains(last); i++) {
            Thread.sleep(100);
            keys.clear();
            // Only showing trees whose root prints as "root" are read, which selects the keys
            // browser.
            edt(() -> all(designer.getFrame(), JTree.class, t -> t.isShowing() && "root".equals(t.getModel().getRoot().toString()))
                .forEach(tree -> {
                    for (int r = 0; r < tree.getRowCount(); r++) {
                        tree.expandRow(r);
                        Object[] path = tree.getPathForRow(r).getPath();
                        // Drops the first two elements of each path and joins the rest, so [root,
                        // x, customers, totals, total] becomes customers/totals/total.
                        keys.add(String.join("/", List.of(path).subList(2, path.length).stream().map(Object::toString).toList()));
                    }
                }));
        }
        return keys;
    }

    private Component editor() {
        // Pane 1 of the DataPanel holds the editor of the selected item.
        return find(designer.getFrame(), DataPanel.class, p -> true).getPaneAt(1);
    }

    /** The editable text fields and areas of the open editor, top to bottom as laid out in its panels. */
    private List<JTextComponent> texts() {
        return all(editor(), JTextComponent.class, t -> t.isShowing() && t.isEditable());
    }

    /** Runs the step on the event thread, then lets the events it queued run too. */
    private static void edt(Step step) throws Exception {
        TestDesigner.edt(step);
        // The sleep gives queued work time to start, and the empty step runs only after events
        // already on the queue ahead of it.
        Thread.sleep(300);
        TestDesigner.edt(() -> { });
    }
}
