// Stand-in for the host designer's named query chooser: a drop-down of the project's named
// queries (folders <project>/ignition/named-query/<path>/ with a query.sql) and a table giving a
// value to each parameter (each :name in the SQL). Extra buttons (e.g. a key picker) sit by the
// table.
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class NamedQueryChoicePanel extends JPanel {

    private static final Pattern PARAMETER = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

    private final DesignerContext context;
    private final JComboBox<String> paths = new JComboBox<>();
    private final ParameterChoiceTable table = new ParameterChoiceTable();
    private boolean loading;

    public NamedQueryChoicePanel(DesignerContext context, JButton[] extraButtons, boolean readOnly) {
        super(new BorderLayout(4, 4));
        this.context = context;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (JButton b : extraButtons) {
            buttons.add(b);
        }
        JPanel center = new JPanel(new BorderLayout());
        center.add(new JScrollPane(table), BorderLayout.CENTER);
        center.add(buttons, BorderLayout.NORTH);
        add(paths, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        table.setEnabled(!readOnly);
        paths.setEnabled(!readOnly);
        paths.addActionListener(e -> {
            if (!loading) {
                fillParameters(getPath(), getParams());
            }
        });
    }

    public ParameterChoiceTable getTable() {
        return table;
    }

    /** Shows the query at the path with the given parameter values. */
    public void setConfig(String path, Map<String, Object> args) {
        loading = true;
        try {
            paths.removeAllItems();
            paths.addItem("");
            queryPaths().forEach(paths::addItem);
            if (path != null && !path.isEmpty() && ((javax.swing.DefaultComboBoxModel<String>) paths.getModel()).getIndexOf(path) < 0) {
                paths.addItem(path);
            }
            paths.setSelectedItem(path == null ? "" : path);
        } finally {
            loading = false;
        }
        fillParameters(path, args);
    }

    public String getPath() {
        Object item = paths.getSelectedItem();
        return item == null ? "" : item.toString();
    }

    /** The parameter values by name. */
    public Map<String, Object> getParams() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            params.put((String) table.getValueAt(r, 0), table.getValueAt(r, ParameterChoiceTable.VALUE_COLUMN));
        }
        return params;
    }

    private void fillParameters(String path, Map<String, Object> values) {
        table.model().setRowCount(0);
        for (String name : parameters(path)) {
            Object value = values == null ? null : values.get(name);
            table.model().addRow(new Object[]{name, "Value", "Parameter", value == null ? "" : value});
        }
    }

    private Path queriesDir() {
        Path dir = context.getProject().getDirectory().resolve(NamedQuery.RESOURCE_TYPE.moduleId())
            .resolve(NamedQuery.RESOURCE_TYPE.typeId());
        return dir;
    }

    private List<String> queryPaths() {
        Path dir = queriesDir();
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> p.getFileName().toString().equals("query.sql"))
                .map(p -> dir.relativize(p.getParent()).toString().replace('\\', '/'))
                .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private List<String> parameters(String path) {
        if (path == null || path.isEmpty()) {
            return List.of();
        }
        Path sql = queriesDir().resolve(path).resolve("query.sql");
        Set<String> names = new LinkedHashSet<>();
        try {
            Matcher m = PARAMETER.matcher(Files.readString(sql));
            while (m.find()) {
                names.add(m.group(1));
            }
        } catch (IOException e) {
            return List.of();
        }
        return new ArrayList<>(names);
    }
}
