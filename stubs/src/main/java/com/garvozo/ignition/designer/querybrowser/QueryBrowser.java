// Stand-in for the host designer's query browser: a window with a database drop-down, an SQL
// editor, Execute, and the result rows in a table (at most 1000). Queries run on the gateway's
// database connections.
package com.garvozo.ignition.designer.querybrowser;

import com.garvozo.ignition.designer.HostDesignerContext;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class QueryBrowser extends JDialog {

    private static final int MAX_ROWS = 1000;

    private final DatasourceComboBox database = new DatasourceComboBox(true);
    private final JTextArea query = new JTextArea(6, 60);
    private final JTable results = new JTable();
    private final JLabel status = new JLabel(" ");

    public QueryBrowser(Frame owner) {
        super(owner, "Database Query Browser", false);
        JButton execute = new JButton("Execute");
        execute.addActionListener(e -> execute());
        JPanel top = new JPanel(new BorderLayout(4, 4));
        JPanel bar = new JPanel(new BorderLayout(4, 0));
        bar.add(database, BorderLayout.CENTER);
        bar.add(execute, BorderLayout.EAST);
        top.add(bar, BorderLayout.NORTH);
        top.add(new JScrollPane(query), BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(results));
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setSize(800, 600);
        setLocationRelativeTo(owner);
    }

    public void open() {
        setVisible(true);
        toFront();
    }

    public void setSelectedDatabase(String name) {
        database.setSelectedDatasource(name);
    }

    public void setQuery(String sql) {
        query.setText(sql == null ? "" : sql);
    }

    private void execute() {
        HostDesignerContext context = HostDesignerContext.current();
        try (SRConnection connection = context.getDatasources().getConnection(database.getSelectedDatasource());
             Statement statement = connection.createStatement()) {
            statement.setMaxRows(MAX_ROWS);
            if (statement.execute(query.getText())) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    Vector<String> columns = new Vector<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        columns.add(meta.getColumnLabel(c));
                    }
                    Vector<Vector<Object>> rows = new Vector<>();
                    while (rs.next()) {
                        Vector<Object> row = new Vector<>();
                        for (int c = 1; c <= columns.size(); c++) {
                            row.add(rs.getObject(c));
                        }
                        rows.add(row);
                    }
                    results.setModel(new DefaultTableModel(rows, columns));
                    status.setText(rows.size() + " rows");
                }
            } else {
                status.setText(statement.getUpdateCount() + " rows changed");
            }
        } catch (Exception e) {
            status.setText("Error: " + e.getMessage());
        }
    }
}
