/*
 * Swing panel for editing a report schedule's print action, with controls for the primary and
 * backup printer, vector or raster mode with DPI, copies, two-sided printing, collate, auto
 * landscape and page orientation. getConfig reads the controls into a new PrintActionConfig, and
 * applyConfig writes a config back into them. Changes in the printer dropdowns, checkboxes, mode
 * buttons and orientation box fire a "distChange" property change that carries this panel. Both
 * dropdowns load in the background, listing localized placeholder labels first and then the
 * gateway's printer names. getConfig and applyConfig convert between those labels and
 * PrinterSource values.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.snap.util.StringUtils;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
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

public class PrintActionPanel extends AbstractActionPanel {

    PrimaryPrinterDropdown primaryPrinterDropdown;
    SecondaryPrinterDropdown secondaryPrinterDropdown;
    JSpinner copies;
    JCheckBox printBothSides;
    JCheckBox collate;
    JCheckBox useAutoLandscape;
    JComboBox<PrintActionConfig.PrinterOrientation> orientationComboBox;
    JRadioButton vectorButton;
    JRadioButton rasterButton;
    JSpinner dpi;
    JLabel dpiLabel;

    /**
     * Shared by both dropdowns and the three option checkboxes. The old value is null, so the
     * change event is sent even though the new value is always this same panel.
     */
    ItemListener printerDropdownListener = e -> firePropertyChange("distChange", null, PrintActionPanel.this);

    /**
     * Keeps the DPI spinner and its label enabled only while raster mode is selected, then
     * notifies listeners. The orientation box reuses it, where the enable step does no harm.
     */
    Runnable printModeListener = () -> {
        dpi.setEnabled(rasterButton.isSelected());
        dpiLabel.setEnabled(rasterButton.isSelected());
        firePropertyChange("distChange", null, PrintActionPanel.this);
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
        Listen.toAction(vectorButton, printModeListener);
        rasterButton = new JRadioButton(BundleUtil.i18n("reporting.Print.Panel.Raster"));
        Listen.toAction(rasterButton, printModeListener);

        // DPI starts at 300, ranges from 1 to 3000 and steps by 100, so one click up from 300
        // gives 400. Neither mode button is selected until applyConfig runs or the user clicks
        // one, so until then the spinner stays enabled.
        SpinnerModel dpiModel = new SpinnerNumberModel(300, 1, 3000, 100);
        dpi = new JSpinner(dpiModel);
        dpi.addChangeListener(changeListener);
        // The group makes vector and raster exclusive, so after the first choice exactly one of
        // them is selected.
        ButtonGroup group = new ButtonGroup();
        group.add(vectorButton);
        group.add(rasterButton);
        add(vectorButton);
        // In this one-column layout, "split 3" puts the raster button, DPI spinner and DPI label
        // on a single row.
        add(rasterButton, "split 3");
        add(dpi);
        dpiLabel = new JLabel(BundleUtil.i18n("reporting.Print.Panel.DPI"));
        add(dpiLabel);

        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Copies")));
        // Copies range from 1 to 100 in steps of 1.
        SpinnerModel copiesModel = new SpinnerNumberModel(1, 1, 100, 1);
        copies = new JSpinner(copiesModel);
        copies.addChangeListener(changeListener);
        add(copies, "gapleft 2px");

        add(new HeaderLabel(BundleUtil.i18n("reporting.Print.Panel.Options")));

        printBothSides = new JCheckBox(BundleUtil.i18n("reporting.Print.Panel.PrintBothSides"));
        printBothSides.addItemListener(printerDropdownListener);

        collate = new JCheckBox(BundleUtil.i18n("reporting.Print.Panel.Collate"));
        collate.addItemListener(printerDropdownListener);

        useAutoLandscape = new JCheckBox(BundleUtil.i18n(("reporting.Print.Panel.UseAutoLandscape")));
        useAutoLandscape.addItemListener(printerDropdownListener);

        orientationComboBox = new JComboBox<>(PrintActionConfig.PrinterOrientation.values());
        Listen.toCombobox(orientationComboBox, e -> printModeListener.run());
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
        // Both spinners use SpinnerNumberModel with int values, so the value is an Integer and the
        // cast holds.
        printActionConfig.setCopies((Integer)copies.getValue());
        printActionConfig.setPrintBothSides(printBothSides.isSelected());
        printActionConfig.setUseVector(vectorButton.isSelected());
        printActionConfig.setRasterDPI(TypeUtilities.toInteger(dpi.getValue()));
        printActionConfig.setUseAutoLandscape(useAutoLandscape.isSelected());

        // An empty selection, or the localized Default label matched without regard to case,
        // becomes DEFAULT with a blank name. The None label becomes NONE, and any other text is
        // taken as a user-chosen printer name. A printer whose name equals one of these labels
        // would therefore be read as the placeholder.
        String primaryName = primaryPrinterDropdown.getSelectedItem();
        if (StringUtils.isEmpty(primaryName) || BundleUtil.i18n("reporting.Print.Panel.Default").equalsIgnoreCase(primaryName)) {
            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.DEFAULT);
            printActionConfig.setPrimaryPrinterName("");
        } else if (BundleUtil.i18n("reporting.Print.Panel.None").equalsIgnoreCase(primaryName)) {
            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.NONE);
            printActionConfig.setPrimaryPrinterName("");
        } else {
            printActionConfig.setPrimaryPrinter(PrintActionConfig.PrinterSource.USER);
            printActionConfig.setPrimaryPrinterName(primaryName);
        }

        String secondaryName = secondaryPrinterDropdown.getSelectedItem();
        if (StringUtils.isEmpty(secondaryName) || BundleUtil.i18n("reporting.Print.Panel.Default").equalsIgnoreCase(secondaryName)) {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.DEFAULT);
        } else if (BundleUtil.i18n("reporting.Print.Panel.None").equalsIgnoreCase(secondaryName)) {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.NONE);
        } else {
            printActionConfig.setSecondaryPrinter(PrintActionConfig.PrinterSource.USER);
        }

        // Unlike the primary name, the secondary name is stored as the selected text even for
        // DEFAULT or NONE. For example, choosing the None label stores NONE plus that label, and
        // applyConfig maps NONE back to the same label.
        printActionConfig.setSecondaryPrinterName(secondaryName);

        Object selectedOrientation = orientationComboBox.getSelectedItem();
        // With nothing selected, the orientation is left as the new config starts it.
        if (selectedOrientation != null) {
            printActionConfig.setOrientation((PrintActionConfig.PrinterOrientation) selectedOrientation);
        }


        return printActionConfig;
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config) {

        // Configs of any other type are ignored and the controls are left unchanged.
        if (config instanceof PrintActionConfig) {
            PrintActionConfig printActionConfig = (PrintActionConfig)config;
            collate.setSelected(printActionConfig.isCollate());
            copies.setValue(printActionConfig.getCopies());
            printBothSides.setSelected(printActionConfig.isPrintBothSides());
            // Both buttons are set explicitly. Within a ButtonGroup, selecting one clears the
            // other, and a false call on the selected button is ignored, so exactly one button
            // ends up selected.
            vectorButton.setSelected(printActionConfig.isUseVector());
            rasterButton.setSelected(!printActionConfig.isUseVector());
            dpi.setValue(printActionConfig.getRasterDPI());
            useAutoLandscape.setSelected(printActionConfig.isUseAutoLandscape());

            PrintActionConfig.PrinterSource primaryPrinterSource = printActionConfig.getPrimaryPrinter();
            String primaryPrinterName = printActionConfig.getPrimaryPrinterName();
            // DEFAULT and NONE are turned back into their localized labels so the dropdown can
            // match its own entries. USER keeps the stored printer name.
            if( PrintActionConfig.PrinterSource.DEFAULT == primaryPrinterSource) {
                primaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.Default");
            } else if( PrintActionConfig.PrinterSource.NONE == primaryPrinterSource) {
                primaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.None");
            }
            primaryPrinterDropdown.setSelectedItem(primaryPrinterName);

            PrintActionConfig.PrinterSource secondaryPrinterSource = printActionConfig.getSecondaryPrinter();
            String secondaryPrinterName = printActionConfig.getSecondaryPrinterName();
            if( PrintActionConfig.PrinterSource.DEFAULT == secondaryPrinterSource) {
                secondaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.Default");
            } else if( PrintActionConfig.PrinterSource.NONE == secondaryPrinterSource) {
                secondaryPrinterName = BundleUtil.i18n("reporting.Print.Panel.None");
            }
            secondaryPrinterDropdown.setSelectedItem(secondaryPrinterName);
            // The DPI enable state is recomputed here rather than left to the mode buttons'
            // listener, because selecting a button in code does not produce an action event.
            dpi.setEnabled(rasterButton.isSelected());
            dpiLabel.setEnabled(rasterButton.isSelected());
            orientationComboBox.setSelectedItem(printActionConfig.getOrientation());
        }
    }

    /**
     * Printer selector whose entries are the placeholder labels from getDefaultPrinterOptions
     * followed by the gateway's printer names. The subclass changes only the placeholder labels.
     */
    static class PrimaryPrinterDropdown extends AbstractProfileOptionDropdown {
        public PrimaryPrinterDropdown(boolean initialize) {
            super(initialize);
        }

        /**
         * Always true, so options are fetched off the calling thread.
         */
        @Override
        public boolean isLoadInBackground() {
            return true;
        }

        /**
         * getDefaultPrinterOptions is called virtually, so the backup dropdown gets its extra None
         * entry here without overriding this method. Gateway names are appended after the
         * placeholder labels.
         */
        @Override
        protected List<String> getOptions() {
            setLoadInBackground(true);
            List<String> printerNames = getDefaultPrinterOptions();
            List<String> gatewayPrinters = getGatewayPrinters();
            printerNames.addAll(gatewayPrinters);
            return printerNames;
        }

        /**
         * Returns a new ArrayList because getOptions appends the gateway names to it.
         */
        protected List<String> getDefaultPrinterOptions() {
            List<String> printerNames = new ArrayList<>();
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.Default"));
            return printerNames;
        }

        /**
         * Any exception from the RPC is shown to the user, and an empty list is returned, so the
         * dropdown then lists only the placeholder labels.
         */
        private List<String> getGatewayPrinters(){
            List<String> printers = null;
                try {
                    printers = PlatformRpcInstances.GATEWAY_INFO_RPC.getPrinterNames();
                } catch (Exception e) {
                    ErrorUtil.showError(e.getMessage());
                    return Collections.emptyList();
                }
            return printers;
        }
    }
    /**
     * Differs from the primary dropdown only by offering the None label, which getConfig turns
     * into PrinterSource.NONE.
     */
    static class SecondaryPrinterDropdown extends PrimaryPrinterDropdown {
        public SecondaryPrinterDropdown(boolean initialize) {
            super(initialize);
        }

        @Override
        protected List<String> getDefaultPrinterOptions() {
            List<String> printerNames = new ArrayList<>();
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.Default"));
            printerNames.add(BundleUtil.i18n("reporting.Print.Panel.None"));
            return printerNames;
        } 
    }
}
