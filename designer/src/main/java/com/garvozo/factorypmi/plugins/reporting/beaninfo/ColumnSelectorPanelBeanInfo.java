/*
 * Describes the Column Selector component to the designer: the properties it offers and their
 * categories, the customizer that can be opened for it, its palette icons and its name and
 * description. The constructor binds ColumnSelectorPanel to one customizer. initProperties then
 * trims and extends the inherited property set. getIcon and initDesc supply the images and text.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel;
import com.garvozo.factorypmi.plugins.reporting.customizers.ColumnSelectorPanelCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

public class ColumnSelectorPanelBeanInfo extends CommonBeanInfo {
    public ColumnSelectorPanelBeanInfo() {
        // ColumnSelectorPanelCustomizer is the only customizer registered. Its display name,
        // command string and description are passed as literals, and the two remaining arguments
        // are left null.
        super(ColumnSelectorPanel.class, new CustomizerDescriptor[] {
            new CustomizerDescriptor(
                ColumnSelectorPanelCustomizer.class,
                "Column Selector Customizer",
                "column-selector-customizer-command", null, "Shows the column selector component customizer.", null
            )
        });
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited properties are registered first, so the removal and the additions below
        // build on that set.
        super.initProperties();

        // This component is NOT opaque
        this.removeProp("opaque");

        addCursorCode();

        addProp("grouping", "Group by Dataset", "If true, checkboxes will be grouped by their dataset. Otherwise, checkboxes will be arranged flat.", "Behavior");
        addProp("alphabetize", "Alphabetize", "If true, checkboxes will be ordered alphabetically by their text.", "Behavior");
        addProp("normalizeWidths", "Normalize Widths", "If true, all checkboxes will be assigned the same width, which causes them to line up in columns", "Appearance");

        this.addProp("hGap", "Horizontal Gap", "The horizontal gap between checkboxes or grouping panels", "Appearance");
        this.addProp("vGap", "Vertical Gap", "The vertical gap between checkboxes and grouping panels", "Appearance");

        // datasets has an empty description and passes 8 where the other properties pass a
        // category string. ReportPanel uses the same form for templateB64 and dynamicProps.
        addProp("datasets", "Dataset Configuration", "", 8);
    }

    public Image getIcon(int kind) {
        Image img = null;

        // Color and mono requests of one size return the same image. Any other kind reaches
        // default, and null is returned.
        switch(kind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                img = IconUtil.getRootIcon("components/icons/ColumnSelectorPanel_16.png").getImage();
                break;
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                img = IconUtil.getRootIcon("components/icons/ColumnSelectorPanel_32.png").getImage();
                break;
            default:
                break;
        }

        return img;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Column Selector");
        getBeanDescriptor().setDisplayName("Column Selector");
        getBeanDescriptor().setShortDescription("Allows an end-user to filter a Dataset's columns based on checkbox selection.");
    }
}
