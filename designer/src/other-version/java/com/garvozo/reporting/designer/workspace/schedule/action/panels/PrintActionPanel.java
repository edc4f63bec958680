/*
 * Edits a print distribution action: primary and backup printers, vector or raster mode with a
 * DPI, copy count, two-sided printing, collate, auto-landscape and page orientation. It converts
 * these settings to and from a PrintActionConfig. The two printer lists come from nested dropdowns
 * that combine localized fixed entries with printer names fetched from the gateway. getConfig
 * turns the localized Default and None labels into PrinterSource values, and applyConfig turns
 * those values back into the labels. Choosing raster mode enables the DPI controls.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.snap.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Class which displays a GUI for configuring report printing
 */
public class PrintActionPanel extends AbstractActionPanel {

    PrimaryPrinterDropdown primaryPrinterDropdown;
    SecondaryPrinterDropdown secondaryPrinterDropdown;
    JSpinner copies;
    JCheckBox printBothSides;
    JCheckBox collate;
    JCheckBox useAutoLandscape;
    JComboBox orientationComboBox;
    JRadioButton vectorButton;
    JRadioButton rasterButton;
    JSpinner dpi;
    JLabel dpiLabel;

    /**
     * Shared by both printer dropdowns and the three option checkboxes, since all of them fire
     * ItemEvents. It re-fires the event as "distChange" with a null old value, so the event is
     * always delivered.
     */
    ItemListener printerDropdownListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            firePropertyChange("distChange", null, PrintActionPanel.this);
        }
    };


    /**
     * Serves the two mode buttons and the orientation box. It enables the DPI spinner and its
     * label only while raster is selected, then reports a change.
     */
    ActionListener printModeListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            dpi.setEnabled(rasterButton.isSelected());
            dpiLabel.setEnabled(rasterButton.isSelected());
            firePropertyChange("distChange", null, PrintActionPanel.this);
        }
    };

    public PrintActionPanel(ReportingResourceWorkspace workspace, ReportResource reportResource) {
        super(new MigLayout("wrap 1"), workspace, reportResource);
        initUI();
    }

    private void initUI() {
        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Primary")));
        primaryPrinterDropdown = new PrimaryPrinterDropdown(true);
        primaryPrinterDropdown.addItemListener(printerDropdownListener);
        add(primaryPrinterDropdown, "gapleft 2px,wmin 150");
        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Backup")));
        secondaryPrinterDropdown = new SecondaryPrinterDropdown(true);
        secondaryPrinterDropdown.addItemListener(printerDropdownListener);
        add(secondaryPrinterDropdown, "gapleft 2px,wmin 150");

        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Mode")));
        vectorButton = new JRadioButton(BundleUtil.i18n("reporting.Print.Panel.Vector"));
        vectorButton.addActionListener(printModeListener);
        rasterButton = new JRadioButton(BundleUtil.i18n("reporting.Print.Panel.Raster"));
        rasterButton.addActionListener(printModeListener);
        // Defaults to 300 DPI within 1 to 3000, and the arrows step by 100 (for example 300 to
        // 400).
        SpinnerModel dpiModel = new SpinnerNumberModel(300, 1, 3000, 100);
        dpi = new JSpinner(dpiModel);
        dpi.addChangeListener(changeListener);
        // The group makes vector and raster mutually exclusive. Neither is selected until
        // applyConfig picks one; until then getConfig reports useVector as false.
        ButtonGroup group = new ButtonGroup();
        group.add(vectorButton);
        group.add(rasterButton);
        add(vectorButton);
        // The layout's "wrap 1" gives each component its own row, and "split 3" puts the raster
        // button, the DPI spinner and its label on one row.
        add(rasterButton, "split 3");
        add(dpi);
        dpiLabel = new JLabel(BundleUtil.i18n("reporting.Print.Panel.DPI"));
        add(dpiLabel);

        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Copies")));
        // Allows 1 to 100 copies, starting at 1.
        SpinnerModel copiesModel = new SpinnerNumberModel(1, 1, 100, 1);
        copies = new JSpinner(copiesModel);
        copies.addChangeListener(changeListener);
        add(copies, "gapleft 2px");

        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Options")));
        printBothSides = new JCheckBox(BundleUtil.i18n("reporting.Print.Panel.PrintBothSides"));
        printBothSides.addItemListener(printerDropdownListener);

        collate = new JCheckBox(BundleUtil.i18n("reporting.Print.Panel.Collate"));
        collate.addItemListener(printerDropdownListener);

        useAutoLandscape = new JCheckBox(BundleUtil.i18n("reporting.Print.Panel.UseAutoLandscape"));
        useAutoLandscape.addItemListener(printerDropdownListener);

        orientationComboBox = new JComboBox(PrintActionConfig.PrinterOrientation.values());
        orientationComboBox.addActionListener(printModeListener); // using this for change events
        orientationComboBox.setToolTipText(BundleUtil.i18n("reporting.Print.Panel.PageOrientation.Tooltip"));

        add(printBothSides);
        add(collate);
        add(useAutoLandscape);
        add(HeaderLabel.forKey("reporting.Print.Panel.PageOrientation"));
        add(orientationComboBox, "gapleft 2px");
    }


    @Override
    public AbstractReportActionConfig getConfig() {
        PrintActionConfig printActionConfig = new PrintActionConfig();

        printActionConfig.setCollate(collate.isSelected());
        printActionConfig.setCopies((Integer) copies.getValue());
        printActionConfig.setPrintBothSides(printBothSides.isSelected());
        // Vector mode is stored only as the vector button's state, so raster is implied whenever
        // it is false.
        printActionConfig.setUseVector(vectorButton.isSelected());
        printActionConfig.setRasterDPI(TypeUtilities.toInteger(dpi.getValue()));
        printActionConfig.setUseAutoLandscape(useAutoLandscape.isSelected());

        String primaryName = primaryPrinterDropdown.getSelectedItem();
        // Labels are compared case-insensitively against the current localized text. An empty
        // selection or Default gives DEFAULT with an empty name, and None gives NONE. Anything
        // else counts as a printer name, so "Office2" becomes USER with the name "Office2".
        if (StringUtils.isEmpty(primaryName) ||
            BundleUtil.i18n("reporting.Print.Panel.Default").equalsIgnoreCase(primaryName)) {

            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.DEFAULT);
            printActionConfig.setPrimaryPrinterName("");
        } else if (BundleUtil.i18n("reporting.Print.Panel.None").equalsIgnoreCase(primaryName)) {
            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.NONE);
            printActionConfig.setPrimaryPrinterName("");
        } else {
            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.USER);
            printActionConfig.setPrimaryPrinterName(primaryName);
        }

        // The backup printer uses the same source mapping, but the name stored below is the
        // selected text whatever the source, so DEFAULT keeps the localized Default label as its
        // name.
        String secondaryName = secondaryPrinterDropdown.getSelectedItem();
        if (StringUtils.isEmpty(secondaryName) ||
            BundleUtil.i18n("reporting.Print.Panel.Default").equalsIgnoreCase(secondaryName)) {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.DEFAULT);
        } else if (BundleUtil.i18n("reporting.Print.Panel.None").equalsIgnoreCase(secondaryName)) {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.NONE);
        } else {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.USER);
        }
        printActionConfig.setSecondaryPrinterName(secondaryName);

        // With no selection the setter is skipped, so the config keeps its own starting
        // orientation.
        Object selectedOrientation = orientationComboBox.getSelectedItem();
        if (selectedOrientation != null) {
            printActionConfig.setOrientation((PrintActionConfig.PrinterOrientation) selectedOrientation);
        }
        return printActionConfig;
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config) {
        // Configs of any other type are ignored. The checkbox setters below fire item events, and
        // so "distChange", whenever a state actually changes.
        if (config instanceof PrintActionConfig printActionConfig) {
            collate.setSelected(printActionConfig.isCollate());
            copies.setValue(printActionConfig.getCopies());
            printBothSides.setSelected(printActionConfig.isPrintBothSides());
            // Both buttons are set explicitly from a single flag. setSelected fires no
            // ActionEvent, so printModeListener does not run here.
            vectorButton.setSelected(printActionConfig.isUseVector());
            rasterButton.setSelected(!printActionConfig.isUseVector());
            dpi.setValue(printActionConfig.getRasterDPI());
            useAutoLandscape.setSelected(printActionConfig.isUseAutoLandscape());

            // The stored source decides the text to select: DEFAULT and NONE replace the stored
            // name with the matching localized label, and USER selects the stored name as is.
            PrintActionConfig.PrinterSource primaryPrinterSource = printActionConfig.getPrimaryPrinter();
            String primaryPrinterName = printActionConfig.getPrimaryPrinterName();
            if (PrintActionConfig.PrinterSource.DEFAULT == primaryPrinterSource) {
                primaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.Default");
            } else if (PrintActionConfig.PrinterSource.NONE == primaryPrinterSource) {
                primaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.None");
            }
            primaryPrinterDropdown.setSelectedItem(primaryPrinterName);

            PrintActionConfig.PrinterSource secondaryPrinterSource = printActionConfig.getSecondaryPrinter();
            String secondaryPrinterName = printActionConfig.getSecondaryPrinterName();
            if (PrintActionConfig.PrinterSource.DEFAULT == secondaryPrinterSource) {
                secondaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.Default");
            } else if (PrintActionConfig.PrinterSource.NONE == secondaryPrinterSource) {
                secondaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.None");
            }
            secondaryPrinterDropdown.setSelectedItem(secondaryPrinterName);

            // Repeats printModeListener's enabling step, because the radio setters above do not
            // trigger it.
            dpi.setEnabled(rasterButton.isSelected());
            dpiLabel.setEnabled(rasterButton.isSelected());

            orientationComboBox.setSelectedItem(printActionConfig.getOrientation());
        }
    }

    /**
     * Class that creates a unique drop down primary printer selection box aka profile selector
     */
    class PrimaryPrinterDropdown extends AbstractProfileOptionDropdown {

        public PrimaryPrinterDropdown(boolean initialize) {
            super(initialize);
        }

        @Override
        protected List<String> getOptions() throws Exception {
            setLoadInBackground(true);

            // Options are the fixed entries from getDefaultPrinterOptions followed by the gateway
            // printers. A subclass changes only the fixed part by overriding that method.
            List<String> printerNames = getDefaultPrinterOptions();
            List<String> gatewayPrinters = getGatewayPrinters();
            for (String printer : gatewayPrinters) {
                printerNames.add(printer);
            }
            return printerNames;
        }

        /**
         * Returns a new LinkedList each time, so getOptions can append to it. The primary list
         * offers only Default, although getConfig also handles a None label.
         */
        protected List<String> getDefaultPrinterOptions() {
            List<String> printerNames = new LinkedList<>();
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.Default"));
            return printerNames;
        }

        /**
         * Gets a list of printer names which are associated with the connected Ignition gateway connection
         *
         * @return the gateways printers
         */
        private List<String> getGatewayPrinters() {
            // Asks the current gateway connection for its printer names through a named remote
            // call.
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

            List<String> gatewayPrinters = new LinkedList<String>();
            try {
                gatewayPrinters = (List<String>) gi.invoke("GetGatewayPrinters.getPrinterNames");
            } catch (GatewayException e) {
                // After a GatewayException the error is shown and the empty list is returned, so
                // the dropdown still offers its fixed entries.
                ErrorUtil.showError(e.getMessage());
            }
            return gatewayPrinters;
        }
    }

    /**
     * Creates a secondary printer selector. Very similar to the primary selector however has a "None" option
     */
    class SecondaryPrinterDropdown extends PrimaryPrinterDropdown {

        public SecondaryPrinterDropdown(boolean initialize) {
            super(initialize);
        }

        @Override
        protected List<String> getDefaultPrinterOptions() {
            List<String> printerNames = new LinkedList<>();
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.Default"));
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.None"));
            return printerNames;
        }
    }
}
