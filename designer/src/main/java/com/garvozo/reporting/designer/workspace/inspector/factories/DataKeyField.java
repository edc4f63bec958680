/*
 * Edits a data key in a text field with a search button beside it, and reports each new key
 * through the onKeyUpdated hook, which does nothing unless a subclass overrides it. A key is
 * reported when it is dropped onto the field, when focus leaves with the text changed since focus
 * arrived, when Enter is pressed, or when a key is picked from the popup.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DataKeyPopup;
import com.garvozo.rm.shape.RMShape;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DataKeyField extends JPanel {
    /**
     * newTextField runs while this field is initialized, before any subclass fields exist, so an
     * override must not rely on its own fields.
     */
    private final JTextField field = newTextField();

    public DataKeyField(ReportingResourceEditor editor, RMShape shape, String key) {
        super(new MigLayout("ins 0, fill, gap 1"));

        field.setText(key);
        field.setTransferHandler(new KeyDropHandler() {
            protected void keyDropped(JComponent comp, String key) {
                // The handler's own drop handling runs first, and the dropped key is reported
                // afterwards.
                super.keyDropped(comp, key);
                onKeyUpdated(key);
            }
        });
        field.addFocusListener(new FocusListener() {
            String textOnFocusGained;

            public void focusGained(FocusEvent e) {
                textOnFocusGained = field.getText();
            }

            public void focusLost(FocusEvent e) {
                String newText = field.getText();
                // Objects.equal accepts nulls, so a focus loss without a recorded focus gain still
                // compares cleanly.
                if (!Objects.equal(textOnFocusGained, newText)) {
                    onKeyUpdated(newText);
                }
            }
        });
        // Enter reports the key without updating textOnFocusGained, so the same key can be
        // reported again when focus leaves. onKeyUpdated must tolerate repeats.
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onKeyUpdated(field.getText());
            }
        });

        JButton dataKeyHelper = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new DataKeyPopup(editor, shape, dataKeyHelper) {
            protected void onKeySelected(String key) {
                // The text is set before the key is reported, so getText already returns the
                // picked key inside onKeyUpdated.
                field.setText(key);
                onKeyUpdated(key);
            }
        };

        add(field, "pushx, growx");
        add(dataKeyHelper);
    }

    @Override
    public void setToolTipText(String text) {
        // The tooltip goes to the text field, so it appears over the field and not over the
        // panel's edges or the button.
        field.setToolTipText(text);
    }

    public String getText() {
        return field.getText();
    }

    /**
     * Setting text in code does not call onKeyUpdated.
     */
    public void setText(String text) {
        field.setText(text);
    }

    protected JTextField newTextField() {
        return new JTextField();
    }

    protected void onKeyUpdated(String key) {

    }
}
