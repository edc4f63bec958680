/*
 * Describes the ColumnSelectorPanel component to the designer. The constructor attaches one
 * customizer. initProperties builds the property list on top of the base class's list. getIcon
 * picks a 16 or 32 pixel image stored in the component's own package, and initDesc sets the
 * component's name and short description. Each addProp call passes a property name, a label and a
 * description, most also pass a category, and some end with a numeric flag.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel;
import com.garvozo.factorypmi.plugins.reporting.customizers.ColumnSelectorPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

import javax.swing.ImageIcon;

public class ColumnSelectorPanelBeanInfo extends CommonBeanInfo {

    public ColumnSelectorPanelBeanInfo() {
        // The component class comes first, then an array with a single customizer descriptor
        // carrying its display name, command string and descriptive text, with two arguments left
        // null.
        super(ColumnSelectorPanel.class, new CustomizerDescriptor[] {
            new CustomizerDescriptor(
                ColumnSelectorPanelCustomizer.class,
                "Column Selector Customizer",
                "column-selector-customizer-command", null,
                "Shows the column selector component customizer.",
                null)
        });
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so that the removal and additions below work on the list the base call has
        // already set up.
        super.initProperties();

        // Drops opaque from the inherited list before addCursorCode adds cursor handling.
        removeProp("opaque");
        addCursorCode();

        addProp(
            "grouping",
            "Group by Dataset",
            "If true, checkboxes will be grouped by their dataset. Otherwise, checkboxes will be arranged flat.",
            "Behavior");
        addProp(
            "alphabetize",
            "Alphabetize",
            "If true, checkboxes will be ordered alphabetically by their text.",
            "Behavior");
        // The three layout settings from here on share the Appearance category and flag 4, unlike
        // the two Behavior entries above, which pass no flag.
        addProp(
            "normalizeWidths",
            "Normalize Widths",
            "If true, all checkboxes will be assigned the same width, which causes them to line up in columns",
            "Appearance", 4);
        addProp(
            "hGap",
            "Horizontal Gap",
            "The horizontal gap between checkboxes or grouping panels",
            "Appearance", 4);
        addProp(
            "vGap",
            "Vertical Gap",
            "The vertical gap between checkboxes and grouping panels",
            "Appearance", 4);

        // Has an empty description and no category, only flag 8, the same form used for
        // templateB64 and dynamicProps in the report viewer.
        addProp("datasets","Dataset Configuration", "", 8);

    }//end initProperties


    public Image getIcon(int what) {

        // Color and mono requests of the same size return the same picture; any other kind returns
        // null, which a java.beans BeanInfo uses to mean no icon.
        switch(what) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                // getResource resolves this relative path against ColumnSelectorPanel's package,
                // so the PNG is looked up in an images folder beside that class.
                return new ImageIcon(ColumnSelectorPanel.class.getResource("images/columnfilter16.png")).getImage();
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                return new ImageIcon(ColumnSelectorPanel.class.getResource("images/columnfilter32.png")).getImage();
            default:
                return null;
        }
    }

    protected void initDesc() {
        // Name and display name get the same text.
        getBeanDescriptor().setName("Column Selector");
        getBeanDescriptor().setDisplayName("Column Selector");
        getBeanDescriptor().setShortDescription(
            "Allows an end-user to filter a DataSet's columns based on checkbox selection.");
    }

}
