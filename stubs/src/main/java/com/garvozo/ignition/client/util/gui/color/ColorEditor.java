// Stand-in for the host client's colour editor: a swatch button that opens a colour chooser, firing change events on
// each new colour; and the matching table cell renderer and editor (optionally allowing "no colour" for the
// properties named in a list, or for all when the list is empty).
package com.garvozo.ignition.client.util.gui.color;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.grid.Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;
import java.util.Objects;
import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ColorEditor extends JPanel {

    private final JButton button = new JButton();
    private final JButton clear = new JButton("\u00d7");
    private Color selectedColor;

    public ColorEditor() {
        this(false);
    }

    private ColorEditor(boolean nullable) {
        super(new BorderLayout());
        setOpaque(false);
        button.setHorizontalAlignment(JButton.LEADING);
        button.addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, BundleUtil.i18n("words.color"), selectedColor);
            if (chosen != null) {
                setSelectedColor(chosen);
            }
        });
        clear.addActionListener(e -> setSelectedColor(null));
        clear.setToolTipText(BundleUtil.i18n("words.none"));
        add(button, BorderLayout.CENTER);
        add(clear, BorderLayout.EAST);
        clear.setVisible(nullable);
        setSelectedColor(null);
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color color) {
        if (Objects.equals(color, selectedColor) && button.getIcon() != null) {
            return;
        }
        selectedColor = color;
        button.setIcon(new Swatch(color));
        button.setText(describe(color));
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    public static TableCellRenderer createTableCellRenderer() {
        return new ColorTableCellRenderer(false, List.of());
    }

    public static TableCellEditor createTableCellEditor() {
        return new ColorTableCellEditor(false, List.of());
    }

    private static String describe(Color c) {
        return c == null ? BundleUtil.i18n("words.none")
            : c.getAlpha() == 255 ? String.format("#%06X", c.getRGB() & 0xFFFFFF)
            : String.format("#%08X", c.getRGB());
    }

    /** Whether the row's property may be left without a colour. */
    private static boolean allowsNull(boolean nullable, List<String> names, JTable table, int row) {
        if (!nullable) {
            return false;
        }
        if (names.isEmpty()) {
            return true;
        }
        Object first = table.getModel().getColumnCount() > 0 ? table.getValueAt(row, 0) : null;
        String name = first instanceof Property p ? p.getDisplayName() : String.valueOf(first);
        return names.contains(name);
    }

    public static class ColorTableCellRenderer extends DefaultTableCellRenderer {

        public ColorTableCellRenderer(boolean nullable, List<String> nullableProperties) {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row,
                column);
            Color color = value instanceof Color c ? c : null;
            label.setIcon(new Swatch(color));
            label.setText(describe(color));
            return label;
        }
    }

    public static class ColorTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        private final boolean nullable;
        private final List<String> nullableProperties;
        private ColorEditor editor;

        public ColorTableCellEditor(boolean nullable, List<String> nullableProperties) {
            this.nullable = nullable;
            this.nullableProperties = List.copyOf(nullableProperties);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                                     int column) {
            editor = new ColorEditor(allowsNull(nullable, nullableProperties, table, row));
            editor.setSelectedColor(value instanceof Color c ? c : null);
            editor.addChangeListener(e -> stopCellEditing());
            return editor;
        }

        @Override
        public Object getCellEditorValue() {
            return editor == null ? null : editor.getSelectedColor();
        }
    }

    /** A filled square of the colour (a crossed square for none). */
    private record Swatch(Color color) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (color == null) {
                g.setColor(Color.GRAY);
                g.drawRect(x, y, 11, 11);
                g.drawLine(x, y + 11, x + 11, y);
            } else {
                g.setColor(color);
                g.fillRect(x, y, 12, 12);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, 11, 11);
            }
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
