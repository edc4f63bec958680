// Stand-in for the host designer's schedule editor: a cron expression (minute hour day month
// weekday) typed or picked from common schedules; fires "cronString" when it changes. An
// expression that cron4j does not accept (a wrong field count, a value out of range) is shown in
// red and not passed on.
package com.garvozo.ignition.designer.gui;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CronScheduleEditor extends JPanel {

    private static final String[][] PRESETS = {
        {"Every minute", "* * * * *"},
        {"Every hour", "0 * * * *"},
        {"Every day at midnight", "0 0 * * *"},
        {"Every Monday at 8:00", "0 8 * * 1"},
        {"First day of the month", "0 0 1 * *"},
    };

    private final JTextField field = new JTextField(20);
    private final JComboBox<String> presets = new JComboBox<>();
    private String cronString = "";
    private boolean updating;

    public CronScheduleEditor() {
        super(new BorderLayout(4, 4));
        presets.addItem("Common schedules...");
        for (String[] p : PRESETS) {
            presets.addItem(p[0]);
        }
        presets.addActionListener(e -> {
            int i = presets.getSelectedIndex();
            if (i > 0) {
                field.setText(PRESETS[i - 1][1]);
                presets.setSelectedIndex(0);
            }
        });
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                typed();
            }

            public void removeUpdate(DocumentEvent e) {
                typed();
            }

            public void changedUpdate(DocumentEvent e) {
                typed();
            }
        });
        add(new JLabel("Cron"), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        add(presets, BorderLayout.EAST);
    }

    private void typed() {
        if (updating) {
            return;
        }
        String text = field.getText().trim();
        boolean valid = SchedulingPattern.validate(text);
        field.setForeground(valid ? UIManager.getColor("TextField.foreground") : Color.RED);
        if (valid && !text.equals(cronString)) {
            String old = cronString;
            cronString = text;
            firePropertyChange("cronString", old, text);
        }
    }

    public String getCronString() {
        return cronString;
    }

    public void setCronString(String cron) {
        cronString = cron == null ? "" : cron;
        updating = true;
        try {
            field.setText(cronString);
        } finally {
            updating = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        presets.setEnabled(enabled);
    }
}
