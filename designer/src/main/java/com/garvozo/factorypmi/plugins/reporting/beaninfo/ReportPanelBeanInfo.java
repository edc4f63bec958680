/*
 * Describes the Report Viewer component to the designer. The constructor attaches the Report
 * Designer customizer and the shared dynamic property customizer, and names Report Designer as the
 * double-click customizer. initDesc adds a right-click handler. initProperties adds zoom, printing
 * and reload settings, the stored template and dynamic properties, and two transient status values
 * for report and property loading.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.factorypmi.plugins.reporting.customizers.ReportPanelCustomizer;
import com.garvozo.factorypmi.plugins.reporting.customizers.ReportPopupInitializer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

public class ReportPanelBeanInfo extends CommonBeanInfo {
    public ReportPanelBeanInfo() {
        super(ReportPanel.class, new CustomizerDescriptor[] {
            new CustomizerDescriptor(
                    ReportPanelCustomizer.class,
                    "Report Designer",
                    "report-designer-customizer",
                    null,
                    "Opens the report designer for the selected report.",
                    null
            ),
            DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR
        });

        // This string equals the display name given to the first descriptor above, so renaming one
        // means renaming the other.
        getBeanDescriptor().setValue("dbl-click-customizer", "Report Designer");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        this.addBoundProp("zoomFactor", "Zoom Factor", "Sets the zoom factor for the report viewer", "Appearance");
        // Registered with the display name template, an empty description, and 8 where a category
        // would go, like dynamicProps below.
        this.addProp("templateB64", "template", "", 8);

        this.addProp("suggestedFilename", "Suggested Filename",
                "The filename that will come up by default when the user saves the report to disk.", "Behavior");

        //Dynamic props
        this.addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Index pairing gives 0 for Vector and 1 for Raster.
        this.addEnumProp("printingMode", "Print Mode", "Sets the printing mode. Vector is fast and high-quality for " +
                "printers that support it, but Raster mode can help the spool size with older printers.", "Behavior",
                new int[]{0, 1}, new String[]{"Vector", "Raster"});

        // Its description ties it to printingMode value 1, Raster.
        this.addProp("printingDPI", "Raster DPI", "If the mode is raster, this is the DPI that will be used.", "Behavior");

        // Transient and passed 9 with no category. Its description treats 0 as meaning no
        // properties are waiting for data.
        this.addTransientProp("propertiesLoading", "Properties Loading", "The number of properties currently being loaded. When this is zero, " +
                "no properties are awaiting data.", 9);

        this.addTransientProp("reportLoading", "Report Loading", "Flag that is true while the report is being generated.", 9);

        this.addProp("retainPageOnReload", "Retain Page on Reload", "If false, always reloads report to page 1.", "Behavior");
    }

    @Override
    public Image getIcon(int kind) {
        Image img = null;

        switch(kind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                img = IconUtil.getRootIcon("components/icons/ReportViewer_16.png").getImage();
                break;
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                img = IconUtil.getRootIcon("components/icons/ReportViewer_32.png").getImage();
                break;
            default:
                break;
        }
        return img;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Report Viewer");
        getBeanDescriptor().setDisplayName("Report Viewer");
        getBeanDescriptor().setShortDescription("Views a report inside a window.");

        // A new ReportPopupInitializer is stored under right-click-handler on each call to
        // initDesc.
        getBeanDescriptor().setValue("right-click-handler", new ReportPopupInitializer());
    }
}
