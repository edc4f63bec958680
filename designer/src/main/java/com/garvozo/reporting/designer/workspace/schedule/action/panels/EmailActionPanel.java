/*
 * Builds the editor for a report schedule's email action as a two-pane split: the left pane holds
 * the message fields (sender, subject, attachment name, body) and the right pane holds the
 * delivery settings (SMTP profile, report format, retry count, recipient source). The recipient
 * source switches the right pane between a table of addresses and a roles panel. Each address row
 * carries a TO, CC, BCC or REPLY_TO tag. The roles panel holds user sources and role lists for
 * recipients and for reply-to. Every edit fires a "distChange" property change carrying this
 * panel, so listeners know to pull a fresh config. getConfig copies the widgets into an
 * EmailActionConfig, and applyConfig copies one back. The recipient table model edits the shared
 * recipientAddresses list that both of those methods use.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.table.AbstractActionTable;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.RoleValidatedField;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.EmailActionConfig;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class EmailActionPanel extends AbstractActionPanel {
    /**
     * Display strings for the two recipient-source choices; getConfig and updateRecipientsPanel
     * compare the combo selection against these exact values, so the combo must hold these same
     * instances.
     */
    private static final String EMAIL_SOURCE = BundleUtil.i18n("reporting.Email.Panel.Source.Address");

    private static final String ROLE_SOURCE = BundleUtil.i18n("reporting.Email.Panel.Source.Role");

    JComboBox formats;

    SmtpServerDropdown smtpServers;

    JTextField from;

    ValidatedTextField fromValidator;

    JSpinner retries;

    ReportExpressionEditor attachmentName;
    ReportExpressionEditor subject;
    ReportExpressionEditor body;

    /**
     * Backing rows for the recipient table, shared by the table model, the add/delete actions,
     * applyConfig (which refills it) and getConfig (which splits it by type).
     */
    List<RecipientAddress> recipientAddresses = new LinkedList<>();

    RecipientTableModel recipientTableModel;

    JComboBox recipientSource;
    JPanel addressesPanel;
    JPanel rolesPanel;
    /**
     * Holds the settings row and, below it, whichever of addressesPanel or rolesPanel
     * updateRecipientsPanel has placed.
     */
    private JPanel recipientsPanel;

    AbstractProfileOptionDropdown userSourceDropdown;
    AbstractProfileOptionDropdown replyUserSourceDropdown;

    RoleValidatedField recipientRolesField;

    RoleValidatedField replyToRolesField;


    /**
     * initUI uses the workspace and report resource handed to the superclass, so it must run after
     * the super call.
     */
    public EmailActionPanel(ReportingResourceWorkspace workspace, ReportResource reportResource) {
        super(new BorderLayout(), workspace, reportResource);

        initUI();
    }

    private void initUI() {

        // Shared by the three expression editors to turn any of their property changes into
        // "distChange". The old value is null, so Component.firePropertyChange never drops the
        // event as an unchanged value.
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        };

        from = new JTextField(30);
        from.getDocument().addDocumentListener(documentListener);
        // Wraps the sender field with inline validation: blank text yields the not-blank message,
        // text accepted by FormatUtil's email check yields null (no error), and anything else
        // yields the invalid message that quotes the text.
        fromValidator = new ValidatedTextField(from) {
            @Override
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    return BundleUtil.i18n("reporting.Email.Panel.notBlank");
                }
                else if (FormatUtil.isValidEmailFormat(textValue)) {
                    return null;
                }
                else {
                    return BundleUtil.i18n("reporting.Email.Panel.invalid", textValue);
                }
            }
        };

        subject = new ReportExpressionEditor(workspace.getContext(), reportResource);
        subject.addPropertyChangeListener(propertyChangeListener);

        // The editors take their preferred width from the 30-column sender field, so the message
        // column lines up: the subject is 50 pixels tall, while the attachment name and body are
        // 150.
        subject.setPreferredSize(new Dimension(from.getPreferredSize().width, 50));

        JPanel messagePanel = new JPanel(new MigLayout("fill"));

        // from
        messagePanel.add(HeaderLabel.forKey("reporting.Email.Panel.from"), "wrap 1");
        messagePanel.add(fromValidator, "gapleft 2px, pushx, growx, gapright 7px, wrap u");

        // subject
        messagePanel.add(HeaderLabel.forKey("reporting.Email.Panel.subject"), "wrap 1");
        messagePanel.add(subject, "gapleft 2px, push, grow, wrap u");

        // attachment name
        messagePanel.add(HeaderLabel.forKey("reporting.Email.Panel.attachmentName"), "wrap 1");
        attachmentName = new ReportExpressionEditor(workspace.getContext(), reportResource);
        attachmentName.addPropertyChangeListener(propertyChangeListener);
        attachmentName.setPreferredSize(new Dimension(from.getPreferredSize().width, 150));
        messagePanel.add(attachmentName, "gapleft 2px, push, grow, wrap u");

        // body
        messagePanel.add(HeaderLabel.forKey("reporting.Email.Panel.body"), "wrap 1");
        body = new ReportExpressionEditor(workspace.getContext(), reportResource);
        body.setPreferredSize(new Dimension(from.getPreferredSize().width, 150));
        body.addPropertyChangeListener(propertyChangeListener);
        messagePanel.add(body, "gapleft 2px, push, grow");

        // ----------------------------
        // second panel
        // ----------------------------
        recipientsPanel = new JPanel(new MigLayout("fill"));

        // Four headers on one row, the last wrapping; the controls below are added in the same
        // column order (server, format, retries, source), so each control sits under its header.
        recipientsPanel.add(HeaderLabel.forKey("reporting.Email.Panel.servers"));
        recipientsPanel.add(HeaderLabel.forKey("reporting.Schedule.Format.Title"));
        recipientsPanel.add(HeaderLabel.forKey("reporting.Email.Panel.retry"));
        recipientsPanel.add(HeaderLabel.forKey("reporting.Email.Panel.Source.AddressSource"), "wrap 1");

        // The SMTP dropdown fires on selection changes only through this item listener; it shares
        // no listener with the other controls.
        smtpServers = new SmtpServerDropdown(true);
        smtpServers.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        });
        recipientsPanel.add(smtpServers, "gapleft 2px, wmin 150");

        // Offers the same format list as the save-file action; getConfig casts the selection back
        // to ReportFormat, so the list must contain ReportFormat values.
        formats = new JComboBox(SaveFileActionConfig.getAvailableFormats());
        formats.addActionListener(actionListener);
        recipientsPanel.add(formats, "gapleft 2px");

        // Retries start at 0 and range from 0 to 5 in steps of 1; built from int arguments, the
        // model yields Integer values, which getConfig casts directly.
        SpinnerModel model = new SpinnerNumberModel(0, 0, 5, 1);
        retries = new JSpinner(model);
        retries.addChangeListener(changeListener);
        recipientsPanel.add(retries, "gapleft 2px");

        addressesPanel = new JPanel(new MigLayout("ins 0"));
        rolesPanel = new JPanel(new MigLayout("ins 0"));

        recipientSource = new JComboBox();
        recipientSource.addItem(EMAIL_SOURCE);
        recipientSource.addItem(ROLE_SOURCE);

        // Choosing a source swaps the visible recipient sub-panel before announcing the change, so
        // listeners see the layout that matches the new selection.
        recipientSource.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateRecipientsPanel();
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        });

        // "wrap 0" ends the settings row with no vertical gap, so the create-server link sits
        // directly under it.
        recipientsPanel.add(recipientSource, "gapleft 2px, pushx, wrap 0");

        LinkButton createSmtpServerButton = new LinkButton(new AbstractAction(BundleUtil.i18n("reporting.Email.Panel.create")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the gateway's SMTP profile page by appending a fixed path to the gateway
                // web URL; if the browser cannot be launched, an error dialog is shown instead of
                // throwing.
                String url = GatewayConnectionManager.getInstance().getGatewayWebURL();
                url += "/app/network/gateway/smtp-profiles";
                try {
                    BrowserLauncher.openURL(url);
                } catch (IOException ex) {
                    ErrorUtil.showError(BundleUtil.get().getString("Designer.Actions.Help.ErrorLaunching"), ex);
                }
            }
        });

        recipientsPanel.add(createSmtpServerButton, "gapleft 2px, wrap u");

        //
        // addresses panel
        //
        recipientTableModel = new RecipientTableModel();
        // add() appends a blank TO row and reports it by its index; for example, with two rows
        // present the new row is index 2. delete() removes the given index and reports that same
        // single row. Both edit recipientAddresses directly, which the model reads.
        AbstractActionTable recipientTable = new AbstractActionTable(recipientTableModel) {
            @Override
            protected void add() {
                RecipientAddress recipientAddress = new RecipientAddress("", AddressType.TO);
                recipientAddresses.add(recipientAddress);
                int index = recipientAddresses.size() - 1;

                recipientTableModel.fireTableRowsInserted(index, index);
            }

            @Override
            protected void delete(int index) {
                recipientAddresses.remove(index);

                recipientTableModel.fireTableRowsDeleted(index, index);
            }

            @Override
            protected JTable newTable(TableModel model) {
                JTable table = super.newTable(model);

                //recipient combo box
                JComboBox addressComboBox = new JComboBox();
                addressComboBox.addItem(AddressType.TO);
                addressComboBox.addItem(AddressType.CC);
                addressComboBox.addItem(AddressType.BCC);
                addressComboBox.addItem(AddressType.REPLY_TO);
                addressComboBox.setBorder(BorderFactory.createEmptyBorder());

                // Column 1 is the type column; its combo editor offers the four AddressType
                // values, and setValueAt casts the edited value back to AddressType.
                TableColumn methodCol = table.getColumnModel().getColumn(1);
                methodCol.setCellEditor(new DefaultCellEditor(addressComboBox));

                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

                return table;
            }
        };

        // Any model event (cell edit, row insert or delete, or the full refresh in applyConfig)
        // becomes a "distChange".
        recipientTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        });

        addressesPanel.add(HeaderLabel.forKey("reporting.Email.Panel.recipients"), "wrap 1");
        addressesPanel.add(recipientTable, "gapleft 2px, pushy, grow, spanx 4");


        // ----------------------------
        // roles panel
        // ----------------------------
        userSourceDropdown = new AbstractProfileOptionDropdown(true) {
            @Override
            protected List<String> getOptions() throws Exception {
                Collection<UserSourceMeta> userSources = PlatformRpcInstances.USERS_RPC.getUserSources();
                return userSources.stream().map(UserSourceMeta::getName).collect(Collectors.toList());
            }
        };

        // On a change of user source, refreshes the role hints for that source before announcing
        // the change, so the roles field is validated against the new source's roles.
        userSourceDropdown.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                String source = userSourceDropdown.getSelectedItem();
                updateValidRoles(source, recipientRolesField);
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        });

        // Starts with no role hints; updateValidRoles supplies them once a user source is known.
        recipientRolesField = new RoleValidatedField(null);
        recipientRolesField.getTextField().setColumns(30);
        recipientRolesField.getTextField().setToolTipText(BundleUtil.i18n("reporting.Email.Panel.Source.Role.Tooltip"));
        // Typing in the roles text fires "distChange" for every insert, removal or attribute
        // change in its document.
        recipientRolesField.getTextField().getDocument().addDocumentListener(
            new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }

                @Override
                public void removeUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }

                @Override
                public void changedUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }
            }
        );


        // Same option lookup as the recipient dropdown, but it drives the reply-to roles field.
        replyUserSourceDropdown = new AbstractProfileOptionDropdown(true) {
            @Override
            protected List<String> getOptions() throws Exception {
                Collection<UserSourceMeta> userSources = PlatformRpcInstances.USERS_RPC.getUserSources();
                return userSources.stream().map(UserSourceMeta::getName).collect(Collectors.toList());
            }
        };

        replyUserSourceDropdown.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                String source = replyUserSourceDropdown.getSelectedItem();
                updateValidRoles(source, replyToRolesField);
                firePropertyChange("distChange", null, EmailActionPanel.this);
            }
        });

        replyToRolesField = new RoleValidatedField(null);
        replyToRolesField.getTextField().setColumns(30);
        replyToRolesField.getTextField().setToolTipText(BundleUtil.i18n("reporting.Email.Panel.Source.Role.Tooltip"));
        replyToRolesField.getTextField().getDocument().addDocumentListener(
            new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }

                @Override
                public void removeUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }

                @Override
                public void changedUpdate(DocumentEvent documentEvent) {
                    firePropertyChange("distChange", null, EmailActionPanel.this);
                }
            }
        );

        // Lays the roles panel out as two rows: the recipient user source beside the recipient
        // roles, then the reply-to user source beside the reply-to roles.
        rolesPanel.add(HeaderLabel.forKey("reporting.Email.Panel.Source.RecipientUserSource"), "gaptop 10px");
        rolesPanel.add(HeaderLabel.forKey("reporting.Email.Panel.recipient.roles"), "wrap 1");
        rolesPanel.add(userSourceDropdown, "gapleft 2px");
        rolesPanel.add(recipientRolesField, "gapleft 2px, pushy, spanx 4, wrap 1");
        rolesPanel.add(HeaderLabel.forKey("reporting.Email.Panel.Source.ReplyToUserSource"));
        rolesPanel.add(HeaderLabel.forKey("reporting.Email.Panel.replyTo.roles"), "wrap 1");
        rolesPanel.add(replyUserSourceDropdown, "gapleft 2px");
        rolesPanel.add(replyToRolesField, "gapleft 2px, pushy, spanx 4");


        // The message panel goes on the left and the recipients panel on the right; the sub-panels
        // in the right pane are swapped later.
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.addPane(messagePanel);
        splitPane.addPane(recipientsPanel);

        add(splitPane, BorderLayout.CENTER);

        // Preferred size is the two panes' minimum widths added together and the taller of their
        // minimum heights; for example, minimums of 300x500 and 400x350 give 700x500.
        setPreferredSize(new Dimension(messagePanel.getMinimumSize().width + recipientsPanel.getMinimumSize().width,
                Math.max(messagePanel.getMinimumSize().height, recipientsPanel.getMinimumSize().height)));
    }


    /**
     * Fetches the role names of the given user source, installs them as the field's hints and
     * calls reevaluate() so the roles already typed are checked again against the new hints.
     */
    private void updateValidRoles(final String source, final RoleValidatedField field) {

        SwingWorker worker = new SwingWorker<Collection<String>, Void>() {
            @Override
            protected Collection<String> doInBackground() throws Exception {

                return PlatformRpcInstances.USERS_RPC.getRoles(source);
            }

            @Override
            public void done() {
                try {
                    // get() returns the roles from doInBackground, or throws ExecutionException if
                    // the RPC failed; in that case no hints are set.
                    Collection<String> roles = get();
                    field.setRoleHints(roles);
                    field.reevaluate();
                    log.debugf("User source %s has roles %s", source, roles);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        };

        // run() performs the RPC on the calling thread before returning; execute() would hand it
        // to a worker thread.
        worker.run();
    }

    /**
     * Drop-down of SMTP profile names. It allows a "none" entry and loads its options in the
     * background. When nothing is chosen it shows an italic placeholder whose angle brackets are
     * escaped, so the HTML renderer does not take them as tags.
     */
    class SmtpServerDropdown extends AbstractProfileOptionDropdown {
        public SmtpServerDropdown(boolean initialize) {
            super(initialize);
            setAllowNone(true);
            setLoadInBackground(true);
            noSelectionText = "<html><i>&lt;" + BundleUtil.i18n("reporting.Email.Panel.ChooseServer") + "&gt;";
        }

        @Override
        protected List<String> getOptions() {
            return getSmtpProfileNames();
        }
    }

    // Populate the dropdown with smtp server names pulled from the gateway.
    private List<String> getSmtpProfileNames()  {
        return PlatformRpcInstances.GATEWAY_INFO_RPC.getSmtpProfileNames();

    }

    @Override
    public AbstractReportActionConfig getConfig() {
        // Builds a new config on each call; nothing in it is shared with the widgets after return.
        EmailActionConfig config = new EmailActionConfig();

        config.setSmtpServerName(smtpServers.getSelectedItem());
        config.setFromAddress(from.getText());
        // Each address list is filtered out of the single table, so rows of one type keep their
        // table order.
        config.setReplyToAddresses(getRecipientAddressesByType(AddressType.REPLY_TO));
        config.setSubject(subject.getExpression());
        config.setBody(body.getExpression());
        config.setAttachmentName(attachmentName.getExpression());
        config.setToAddresses(getRecipientAddressesByType(AddressType.TO));
        config.setCcAddresses(getRecipientAddressesByType(AddressType.CC));
        config.setBccAddresses(getRecipientAddressesByType(AddressType.BCC));
        config.setRetryCount((Integer) retries.getValue());

        // The format is set only when something is selected; otherwise the config keeps whatever
        // format it starts with.
        Object selectedFormat = formats.getSelectedItem();
        if(selectedFormat != null){
            config.setFormat((ReportFormat)selectedFormat);
        }

        Object addressSource = recipientSource.getSelectedItem();
        // The flag is true only when the role source is selected. The role lists and user sources
        // below are stored either way, so switching the source back loses nothing.
        config.setUseUserRoles(ROLE_SOURCE.equals(addressSource));
        config.setUserRoles(recipientRolesField.getRoles());
        config.setUserSource(userSourceDropdown.getSelectedItem());

        config.setReplyToUserRoles(replyToRolesField.getRoles());
        config.setReplyToUserSource(replyUserSourceDropdown.getSelectedItem());

        return config;
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config) {
        // Configs of any other action type are ignored, leaving the panel unchanged.
        if (config instanceof EmailActionConfig emailActionConfig) {
            smtpServers.setSelectedItem(emailActionConfig.getSmtpServerName());

            from.setText(emailActionConfig.getFromAddress());
            subject.setExpression(emailActionConfig.getSubject());
            body.setExpression(emailActionConfig.getBody());
            attachmentName.setExpression(emailActionConfig.getAttachmentName());
            retries.setValue(emailActionConfig.getRetryCount());

            // Rebuilds the table in the fixed order TO, CC, BCC, REPLY_TO. For example, a config
            // with TO [a] and CC [b, c] loads as rows a, b, c. A single data-changed event then
            // refreshes the table and fires one "distChange".
            recipientAddresses.clear();
            setRecipientAddresses(emailActionConfig.getToAddresses(), AddressType.TO);
            setRecipientAddresses(emailActionConfig.getCcAddresses(), AddressType.CC);
            setRecipientAddresses(emailActionConfig.getBccAddresses(), AddressType.BCC);
            setRecipientAddresses(emailActionConfig.getReplyToAddresses(), AddressType.REPLY_TO);
            recipientTableModel.fireTableDataChanged();

            formats.setSelectedItem(emailActionConfig.getFormat());

            boolean useUserRoles = emailActionConfig.isUseUserRoles();
            // Selecting the source may trigger its action listener, but the later explicit
            // updateRecipientsPanel call makes the visible sub-panel match the config either way.
            recipientSource.setSelectedItem(useUserRoles ? ROLE_SOURCE : EMAIL_SOURCE);
            userSourceDropdown.setSelectedItem(emailActionConfig.getUserSource());
            replyUserSourceDropdown.setSelectedItem(emailActionConfig.getReplyToUserSource());
            recipientRolesField.setRoles(emailActionConfig.getUserRoles());
            replyToRolesField.setRoles(emailActionConfig.getReplyToUserRoles());

            updateRecipientsPanel();
            // Role hints are refreshed for the restored user sources only after both dropdowns and
            // role fields hold the loaded values, so reevaluate checks the loaded roles.
            updateValidRoles(userSourceDropdown.getSelectedItem(), recipientRolesField);
            updateValidRoles(replyUserSourceDropdown.getSelectedItem(), replyToRolesField);
        }
    }

    private void updateRecipientsPanel() {
        // Shows the address table when the email source is selected and the roles panel otherwise.
        // initUI places neither one, so the first call here is what adds one.
        boolean showAddressesPanel = EMAIL_SOURCE.equals(recipientSource.getSelectedItem());

        JComponent add = showAddressesPanel ? addressesPanel : rolesPanel;
        JComponent remove = showAddressesPanel ? rolesPanel : addressesPanel;

        // The parent checks make repeated calls harmless: a panel is removed only if present and
        // added only if absent, so it never appears twice.
        if (remove.getParent() == recipientsPanel) {
            recipientsPanel.remove(remove);
        }

        if (add.getParent() != recipientsPanel) {
            // Spans the four settings columns and grows, aligned to the top, under the settings
            // row.
            recipientsPanel.add(add, "spanx 4, push, aligny top");
        }

        // Components were added or removed after layout, so the panel is laid out and painted
        // again to show the swap.
        this.revalidate();
        this.repaint();
    }

    private void setRecipientAddresses(List<String> addresses, AddressType type) {
        // A null list adds nothing. Rows are appended, not replaced, so the caller clears the list
        // first.
        if (addresses != null) {
            for (String address : addresses) {
                recipientAddresses.add(new RecipientAddress(address, type));
            }
        }
    }

    private List<String> getRecipientAddressesByType(AddressType type) {
        // Returns a new list, empty when no row has the type, which getConfig hands to the config.
        List<String> addresses = new LinkedList<>();

        for (RecipientAddress recipientAddress : recipientAddresses) {
            if (recipientAddress.getType().equals(type)) {
                addresses.add(recipientAddress.getAddress());
            }
        }

        return addresses;
    }

    /**
     * The four delivery roles of a recipient row; the combo editor and table cells show these
     * values through toString.
     */
    enum AddressType {
        TO,
        CC,
        BCC,
        REPLY_TO;

        @Override
        public String toString() {
            // The display text is looked up by the lower-cased constant name; for example,
            // REPLY_TO uses the key "reporting.Email.Panel.reply_to".
            return BundleUtil.i18n("reporting.Email.Panel." + name().toLowerCase());
        }
    }

    /**
     * Mutable address and type pair; the table model edits these objects in place.
     */
    class RecipientAddress {
        String address;
        AddressType type;

        public RecipientAddress(String address, AddressType type) {
            this.address = address;
            this.type = type;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public AddressType getType() {
            return type;
        }

        public void setType(AddressType type) {
            this.type = type;
        }
    }

    /**
     * Two-column view of recipientAddresses: the address text in column 0 and the AddressType in
     * column 1. Rows are read straight from the shared list on each call.
     */
    class RecipientTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            if (recipientAddresses != null) {
                return recipientAddresses.size();
            }

            return 0;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return recipientAddresses.get(rowIndex).getAddress();
                case 1:
                    return recipientAddresses.get(rowIndex).getType();
                default:
                    return null;
            }
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return BundleUtil.i18n("reporting.Email.Panel.address");
                case 1:
                    return BundleUtil.i18n("reporting.Email.Panel.method");
                default:
                    return null;
            }
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            // The class is taken from row 0's value: String for the address column and AddressType
            // for the type column, which lets the table choose its renderer.
            return getValueAt(0, columnIndex).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Both columns are editable; the type column uses the combo editor installed in
            // newTable.
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Edits to rows outside the list are ignored. Column 0 stores the value's string form,
            // and column 1 expects an AddressType from the combo editor.
            if (!recipientAddresses.isEmpty() && row < recipientAddresses.size()) {
                RecipientAddress address = recipientAddresses.get(row);
                switch (col) {
                    case 0:
                        address.setAddress(value.toString());
                        break;
                    case 1:
                        address.setType((AddressType) value);
                        break;
                    default:
                        log.debugf("Unknown column type %d in setValueAt", col);
                }

                recipientAddresses.set(row, address);
                // Notifying the cell update reaches the model listener in initUI, which turns the
                // edit into a "distChange".
                fireTableCellUpdated(row, col);
            }

        }
    }
}
