// Stand-in for the host client's profile dropdown: a combo box of names that getOptions() supplies (e.g. over RPC),
// loaded on the event thread or in the background. A selection set before or during loading is kept, and a selected
// name that the options lack stays listed. With allowNone the first entry is "none" (null), shown as noSelectionText.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProfileOptionDropdown extends JComboBox<String> {

    private static final Logger log = LoggerFactory.getLogger(AbstractProfileOptionDropdown.class);

    protected String noSelectionText = "";
    private boolean loadInBackground;
    private boolean allowNone;
    private boolean loading;
    private String wanted;

    protected AbstractProfileOptionDropdown(boolean initialize) {
        super(new DefaultComboBoxModel<>());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                          boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? noSelectionText : value, index,
                    selected, focus);
            }
        });
        if (initialize) {
            // after the subclass constructor has set its options (background loading, none entry)
            SwingUtilities.invokeLater(this::reload);
        }
    }

    /** The names to offer. */
    protected abstract List<String> getOptions() throws Exception;

    public boolean isLoadInBackground() {
        return loadInBackground;
    }

    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
    }

    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
    }

    /** Loads the options again. */
    public void reload() {
        if (!isLoadInBackground()) {
            try {
                apply(getOptions());
            } catch (Exception e) {
                log.warn("Options of {} could not be loaded", getClass().getName(), e);
            }
            return;
        }
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                return getOptions();
            }

            @Override
            protected void done() {
                try {
                    apply(get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    log.warn("Options of {} could not be loaded", AbstractProfileOptionDropdown.this.getClass().getName(),
                        e.getCause());
                }
            }
        }.execute();
    }

    private void apply(List<String> options) {
        loading = true;
        try {
            DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
            model.removeAllElements();
            if (allowNone) {
                model.addElement(null);
            }
            for (String option : options) {
                model.addElement(option);
            }
            select(wanted);
        } finally {
            loading = false;
        }
    }

    private void select(String name) {
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
        if (name != null && model.getIndexOf(name) < 0) {
            model.addElement(name);
        }
        super.setSelectedItem(name == null && !allowNone && model.getSize() > 0 ? model.getElementAt(0) : name);
    }

    @Override
    public String getSelectedItem() {
        return (String) super.getSelectedItem();
    }

    @Override
    public void setSelectedItem(Object item) {
        wanted = item == null ? null : item.toString();
        if (!Objects.equals(wanted, getSelectedItem())) {
            select(wanted);
        }
    }

    @Override
    protected void fireItemStateChanged(ItemEvent e) {
        if (!loading) {
            super.fireItemStateChanged(e);
        }
    }
}
