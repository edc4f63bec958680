/*
 * Builds the Swing editor for a save-file report action, with a path field, a report format combo
 * box and an expression editor for the file name, laid out by MigLayout in two columns. getConfig
 * reads the three widgets into a new SaveFileActionConfig, and applyConfig writes such a config
 * back into them. Changes in the file-name editor are passed on as a "distChange" property change
 * whose new value is this panel.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SaveFileActionPanel extends AbstractActionPanel
{
    JComboBox formats;
    JTextField pathName;
    ReportExpressionEditor fileNameEditor;

    public SaveFileActionPanel(ReportingResourceWorkspace workspace, ReportResource reportResource)
    {
        super(new MigLayout(), workspace, reportResource);
        // initUI reads the workspace and reportResource given to super, so it must run only after
        // the super call.
        initUI();
    }

    protected void initUI()
    {
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // A null old value means PropertyChangeSupport never drops the event as unchanged,
                // so every editor change reaches listeners.
                firePropertyChange("distChange", null, SaveFileActionPanel.this);
            }
        };


        pathName = new JTextField(40);
        pathName.getDocument().addDocumentListener(documentListener);

        formats = new JComboBox(SaveFileActionConfig.getAvailableFormats());
        formats.addActionListener(actionListener);

        fileNameEditor = new ReportExpressionEditor(workspace.getContext(), reportResource);
        fileNameEditor.addPropertyChangeListener(propertyChangeListener);
        // Width follows the 40-column path field, and height is fixed at 200 pixels.
        fileNameEditor.setPreferredSize(new Dimension(pathName.getPreferredSize().width, 200));

        add(HeaderLabel.forKey("reporting.SaveAs.Panel.Path"));
        // The two headers make the two columns, and "wrap 1" ends that row.
        add(HeaderLabel.forKey("reporting.Schedule.Format.Title"), "wrap 1");
        add(pathName, "gapleft 2px, pushx, growx");
        add(formats, "gapleft 2px, gapright 22px, wrap u");
        add(HeaderLabel.forKey("reporting.SaveAs.Panel.FileName"), "wrap 1");
        // Spans both columns and grows to take the remaining space.
        add(fileNameEditor, "gapleft 2px, spanx 2, push, grow");
    }


    @Override
    public AbstractReportActionConfig getConfig()
    {
        SaveFileActionConfig config = new SaveFileActionConfig();
        config.setPath(pathName.getText());
        config.setFileName(fileNameEditor.getExpression());

        Object selectedFormat = formats.getSelectedItem();
        // With no selection, the config keeps whatever format a new SaveFileActionConfig starts
        // with.
        if (selectedFormat != null)
        {
            config.setFormat((ReportFormat) selectedFormat);
        }

        return config;
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config)
    {
        // Configs of any other type are ignored, and the widgets keep their current values.
        if (config instanceof SaveFileActionConfig)
        {
            SaveFileActionConfig saveConfig = (SaveFileActionConfig) config;
            pathName.setText(saveConfig.getPath());
            fileNameEditor.setExpression(saveConfig.getFileName());
            formats.setSelectedItem(saveConfig.getFormat());
        }
    }
}
