/*
 * Builds the form for an FTP distribution action and converts between its widgets and an
 * FtpActionConfig. The constructor lays out a server section (address, port, credentials, SSL) and
 * a file section (folder, format, file-name expression), and attaches a listener to every input.
 * getConfig reads the widgets into a new config on each call, and applyConfig writes a config back
 * into them. The panel keeps no config object of its own, so the widgets are the only state.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.FtpActionConfig;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class FtpActionPanel extends AbstractActionPanel {

    JTextField serverAddress;
    JTextField port;
    JCheckBox useSsl;
    JTextField userName;
    JPasswordField passwordField;
    JTextField folderPath;
    /**
     * The file name is an expression edited in a report expression editor, read back with
     * getExpression rather than as plain text.
     */
    ReportExpressionEditor fileName;
    JComboBox formats;

    public FtpActionPanel(ReportingResourceWorkspace workspace, ReportResource reportResource) {
        // "ay 0%" pins the content to the top of the panel and "ins 0" removes the outer insets.
        super(new MigLayout("ay 0%, ins 0"), workspace, reportResource);
        initUI();
    }

    private void initUI() {
        // The expression editor is observed through property changes. Any property change it
        // fires, whatever its name, is re-fired as "distChange" with this panel as the new value.
        // Because the old value is null, PropertyChangeSupport always delivers the event.
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange("distChange", null, FtpActionPanel.this);
            }
        };
        JPanel filePanel = new JPanel(new MigLayout("ins 0"));

        serverAddress = new JTextField(15);
        serverAddress.getDocument().addDocumentListener(documentListener);

        port = new JTextField(2);
        port.getDocument().addDocumentListener(documentListener);

        useSsl = new JCheckBox(BundleUtil.i18n("reporting.Ftp.Panel.UseSSL"));
        useSsl.addChangeListener(changeListener);

        userName = new JTextField(20);
        userName.getDocument().addDocumentListener(documentListener);

        passwordField = new JPasswordField(20);
        passwordField.getDocument().addDocumentListener(documentListener);

        JPanel serverPanel = new JPanel(new MigLayout("ins 0"));
        serverPanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.ServerAddress"), "gaptop 13px");
        // Address and port headings share the first row, with their fields in the row below, so
        // the port field sits under its own heading.
        serverPanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.Port"), "wmin 50lp, wrap 1");

        serverPanel.add(serverAddress, "gapleft 2px, wmin 280lp, pushx, growx");
        serverPanel.add(port, "gapleft 2px, wmin 50lp, wrap u");

        serverPanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.Username"), "wrap 1");
        // spanx 2 lets the username and password fields stretch across both the address and the
        // port columns.
        serverPanel.add(userName, "gapleft 2px, growx, pushx, spanx 2, wrap u");
        serverPanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.Password"), "wrap 1");
        serverPanel.add(passwordField, "gapleft 2px, growx, pushx, spanx 2, wrap u");
        serverPanel.add(useSsl);

        folderPath = new JTextField(20);
        folderPath.getDocument().addDocumentListener(documentListener);

        fileName = new ReportExpressionEditor(workspace.getContext(), reportResource);
        // The width is copied from the folder field's preferred width so the two start equally
        // wide; the 150 px height leaves room for longer expressions.
        fileName.setPreferredSize(new Dimension(folderPath.getPreferredSize().width, 150));
        fileName.addPropertyChangeListener(propertyChangeListener);

        // The choices come from FtpActionConfig.getAvailableFormats, and applyConfig can only
        // select one of these.
        formats = new JComboBox(FtpActionConfig.getAvailableFormats());
        formats.addActionListener(actionListener);

        filePanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.FolderPath"), "gaptop 13px, gapbefore 6px");
        filePanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.Format"), "wrap 0");
        filePanel.add(folderPath, "gapbefore 8px, pushx, growx");
        filePanel.add(formats, "gapleft 2px, gapright 22px, wrap u");
        filePanel.add(HeaderLabel.forKey("reporting.Ftp.Panel.FileName"), "gapbefore 6px, wrap 0");
        filePanel.add(fileName, "gapbefore 8px, spanx 2, push, grow, wrap 2");

        add(serverPanel, "ay 0%");
        add(filePanel, "ay 0%, push, grow, gapafter 4px, gapbottom 12px, wrap 2");
    }

    @Override
    public AbstractReportActionConfig getConfig() {
        FtpActionConfig config = new FtpActionConfig();
        config.setServerAddress(serverAddress.getText());
        // The port is stored as the text typed, and nothing here parses it as a number.
        config.setPort(port.getText());
        config.setFtpUsername(userName.getText());
        config.setFtpPassword(new String(passwordField.getPassword()));
        config.setFolderPath(folderPath.getText());
        config.setFileName(fileName.getExpression());
        Object selectedFormat = formats.getSelectedItem();
        // With no selection the format setter is skipped, so the config keeps whatever format
        // FtpActionConfig starts with.
        if (selectedFormat != null) {
            config.setFormat((ReportFormat) selectedFormat);
        }
        config.setUseSSL(useSsl.isSelected());
        return config;
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config) {
        // Configs of any other type are ignored and the widgets keep their current values. Each
        // setter below triggers the listeners attached in initUI.
        if (config instanceof FtpActionConfig ftpActionConfig) {
            serverAddress.setText(ftpActionConfig.getServerAddress());
            port.setText(ftpActionConfig.getPort());
            userName.setText(ftpActionConfig.getFtpUsername());
            passwordField.setText(ftpActionConfig.getFtpPassword());
            folderPath.setText(ftpActionConfig.getFolderPath());
            fileName.setExpression(ftpActionConfig.getFileName());
            // The combo box is not editable, so a format that is not in the list leaves the
            // previous selection in place.
            formats.setSelectedItem(ftpActionConfig.getFormat());
            useSsl.setSelected(ftpActionConfig.isUseSSL());
        }
    }
}
