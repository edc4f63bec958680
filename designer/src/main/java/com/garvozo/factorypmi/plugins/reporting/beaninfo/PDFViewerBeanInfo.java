/*
 * Describes the PDF Viewer component to the designer. Instead of a component-specific customizer,
 * the constructor attaches two shared ones, for dynamic properties and for styles. initProperties
 * removes five inherited properties, then adds the file path, two enumerated display modes, three
 * visibility switches and the dynamic property store. getIcon and initDesc supply palette images
 * and text.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.plugins.reporting.components.PDFViewer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

public class PDFViewerBeanInfo extends CommonBeanInfo {

    public PDFViewerBeanInfo() {
        super(PDFViewer.class, new CustomizerDescriptor[]{
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR,
        });
    }

    // No tag drop behavior for this component
    protected void configureTagDropHandler(DefaultTagDropHandler dropHandler) {
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // These removals come after the super call, so opaque, font, foreground, background and
        // toolTipText are taken out of the set it registered.
        this.removeProp("opaque");
        this.removeProp("font");
        this.removeProp("foreground");
        this.removeProp("background");
        this.removeProp("toolTipText");

        // Data
        this.addProp("filePath", "File Path", "Path to a PDF file to display.", "Data", 33);

        // Values and labels are parallel arrays matched by index, so value 3 is labelled Fit
        // Height. Both arrays must stay the same length.
        this.addEnumProp("pageFitMode", "Page Fit Mode", "Set the fit mode for displaying PDF pages", "Appearance",
                new int[]{1, 2, 3, 4},
                new String[]{"None", "Actual Size", "Fit Height", "Fit Width"});

        // The values are not in numeric order. Each label pairs with the value at the same index:
        // index 0 pairs 2 with Column View, and index 3 pairs 3 with Two Page, Left.
        this.addEnumProp("pageViewMode", "Page View Mode", "Set the view mode for displaying PDF pages", "Appearance",
                new int[]{2, 1, 4, 3, 6, 5},
                new String[]{"Column View", "One Page", "Two Column, Left", "Two Page, Left", "Two Column, Right", "Two Page, Right"});

        this.addProp("toolBarVisible", "Toolbar Visible", "Whether or not the toolbar is visible.", "Appearance");
        this.addProp("utilityPaneVisible", "Utility Visible", "Whether or not the utility pane is visible.", "Appearance");
        this.addProp("footerVisible", "Footer Visible", "Whether or not the footer is visible.", "Appearance");

        // Dynamic Properties
        addProp("dynamicProps", "Dynamic Properties", "", 8);
    }

    @Override
    public Image getIcon(int kind) {
        Image img = null;

        // Returns null for any kind other than the 16 and 32 pixel color and mono constants.
        switch(kind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                img = IconUtil.getRootIcon("components/icons/PDFViewer_16.png").getImage();
                break;
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                img = IconUtil.getRootIcon("components/icons/PDFViewer_32.png").getImage();
                break;
            default:
                break;
        }
        return img;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("PDF Viewer");
        getBeanDescriptor().setDisplayName("PDF Viewer");
        getBeanDescriptor().setShortDescription("Adds a lightweight PDF viewer component to the Vision module.");
    }
}
