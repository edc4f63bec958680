/*
 * Describes the ReportPanel component, shown as Report Viewer, to the designer. The constructor
 * attaches two customizers, the report designer and the shared VALUE_DESCRIPTOR from
 * DynamicPropertyProviderCustomizer. It then stores the report designer's display name under the
 * dbl-click-customizer key. initProperties lists the viewer's settings and getIcon supplies the
 * document_data icon at two sizes. initDesc names the component and puts a ReportPopupInitializer
 * under the right-click-handler key.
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
        // ReportPanelCustomizer comes first in the array and the shared dynamic-properties
        // descriptor second.
        super(ReportPanel.class, new CustomizerDescriptor[] {
                new CustomizerDescriptor(
                        ReportPanelCustomizer.class,
                        "Report Designer",
                        "report-designer-customizer", null,
                        "Opens the report designer for the selected report.",
                        null),
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR
        });
        // Runs after super, which Java requires first anyway, so the descriptor exists; the string
        // must stay equal to the display name given to ReportPanelCustomizer above, as that text
        // is the only link between them here.
        getBeanDescriptor().setValue("dbl-click-customizer","Report Designer");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // zoomFactor is added as bound, with a category but no flag.
        addBoundProp("zoomFactor", "Zoom Factor", "Sets the zoom factor for the report viewer", "Appearance" );
        // templateB64 and dynamicProps both get an empty description, no category and flag 8.
        addProp("templateB64", "template", "", 8 );
        addProp("suggestedFilename", "Suggested Filename", "The filename that will come up by default when the user saves the report to disk.", "Behavior" );
        addProp("dynamicProps", "Dynamic Properties", "", 8 );
        // The value and label arrays pair by index, so 0 shows as Vector and 1 as Raster; both
        // arrays must keep the same length and order.
        addEnumProp("printingMode","Print Mode", "Sets the printing mode. Vector is fast and high-quality for printers that support it, but Raster mode can help the spool size with older printers.", "Behavior", new int[] {0,1}, new String[] {"Vector","Raster"}, 4);
        // Its description ties this setting to printingMode value 1, Raster.
        addProp("printingDPI", "Raster DPI", "If the mode is raster, this is the DPI that will be used.", "Behavior", 4);
        // Both loading entries use addTransientProp with no category and flag 9; per their
        // descriptions propertiesLoading is a count where zero means nothing pending, and
        // reportLoading is a flag.
        addTransientProp( "propertiesLoading", "Properties Loading", "The number of properties currently being loaded. When this is zero, no properties are awaiting data.", 9 );
        addTransientProp( "reportLoading", "Report Loading", "Flag that is true while the report is being generated.", 9 );
        addProp("retainPageOnReload","Retain Page on Reload", "If false, always reloads report to page 1.", "Behavior" );
    }

    public Image getIcon(int what) {

        switch(what) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                return IconUtil.getIcon( "document_data", IconUtil.S_16 ).getImage();
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                return IconUtil.getIcon( "document_data", IconUtil.S_32 ).getImage();
            default:
                return null;
        }
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Report Viewer");
        getBeanDescriptor().setDisplayName("Report Viewer");
        getBeanDescriptor().setShortDescription("Views a report inside a window.");

        // The initializer is created once and stored by reference, so each getValue on this key
        // returns that same instance.
        getBeanDescriptor().setValue("right-click-handler", new ReportPopupInitializer() );
    }

}
