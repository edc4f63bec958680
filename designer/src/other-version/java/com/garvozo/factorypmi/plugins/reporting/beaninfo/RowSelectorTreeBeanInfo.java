/*
 * Describes the RowSelectorTree component, shown as Row Selector, to the designer. The constructor
 * attaches one customizer. initProperties adds cursor handling and appearance and behavior
 * settings, then the dataIn and dataOut pair, stored data and filters entries and a loading
 * counter. getIcon loads row-filter images from the component's package, and initDesc names the
 * component.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree;
import com.garvozo.factorypmi.plugins.reporting.customizers.RowSelectorTreeCustomizer;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

import javax.swing.ImageIcon;

public class RowSelectorTreeBeanInfo extends CommonBeanInfo {

    public RowSelectorTreeBeanInfo() {
        // Passes the component class and a one-element array holding the row selector customizer's
        // descriptor, with two arguments left null.
        super(RowSelectorTree.class, new CustomizerDescriptor[] {
            new CustomizerDescriptor(
                RowSelectorTreeCustomizer.class,
                "Row Selector Tree Customizer",
                "row-selector-customizer", null,
                "Opens the row selector component customizer.",
                null)
        });
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so the additions below extend the list the base call has set up.
        super.initProperties();

        // Unlike the column selector and file explorer, no removeProp call comes before cursor
        // handling, so opaque is not dropped here.
        addCursorCode();

        // selectionBackground has a category but no flag; the two node-text entries that follow
        // add flag 4.
        addProp(
            "selectionBackground",
            "Selection Background",
            "The background color of the selected node.",
            "Appearance");

        addProp(
            "allDataNodeText",
            "All Data Node Text",
            "Text for the 'All Data' node, if it is displayed",
            "Appearance", 4);

        addProp(
            "unknownNodeText",
            "Unknown Node Text",
            "Text for any 'Unknown' nodes (nodes where the data didn't match filter)",
            "Appearance", 4);

        // Of these four classes, this is the only entry that also names an editor class,
        // ImagePathEditor, passed after flag 36.
        addProp(
            "unknownIconPath",
            "Unknown Node Icon",
            "Icon for any 'Unknown' nodes (nodes where data didn't match filter)",
            "Appearance", 36,
            ImagePathEditor.class);

        // The two All Data entries pass only a category, while showRootHandles and showNodeSize
        // below add flag 4.
        addProp(
            "showAllDataNode",
            "Show All Data Node",
            "Should the 'All Data' (root) node be shown or hidden?",
            "Behavior");

        addProp(
            "expandAllDataNode",
            "Expand All Data Node",
            "If true, the 'All Data' (root) node will be expanded and selected when the user opens this window. ",
            "Behavior");

        addProp(
            "showRootHandles",
            "Show Root Handles",
            "Should root-level nodes have collapse handles?",
            "Behavior", 4);
        addProp(
            "showNodeSize",
            "Show Node Size",
            "If true, the number of rows in each node will be shown",
            "Behavior", 4);

        // dataIn and dataOut are both transient in the Data category, with flags 16 and 17; their
        // descriptions make dataOut follow from dataIn plus the user's selection in the tree.
        addTransientProp(
            "dataIn",
            "Data In",
            "The input of the row selection tree. The filter tree changes based on this DataSet.",
            "Data", 16);

        addTransientProp(
            "dataOut",
            "Data Out",
            "The output of the row selection tree. Changes based on user selection in the filter tree.",
            "Data", 17);

        // data and filters use the same empty-description, flag-8 form as datasets in the column
        // selector.
        addProp("data", "Data", "", 8);

        addProp("filters", "Filters", "", 8);

        // Unlike dataIn and dataOut this call gives no category, and it uses flag 9 as the report
        // viewer's loading entries do.
        addTransientProp(
            "propertiesLoading",
            "Properties Loading",
            "The number of properties currently being loaded",
            9);
    }//end initProperties


    public Image getIcon(int what) {

        // Color and mono requests of one size share an image; other kinds return null.
        switch(what) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                // getResource resolves the relative path against RowSelectorTree's package, so the
                // images folder is looked up beside that class.
                return new ImageIcon(RowSelectorTree.class.getResource("images/rowfilter16.png")).getImage();
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                return new ImageIcon(RowSelectorTree.class.getResource("images/rowfilter32.png")).getImage();
            default:
                return null;
        }
    }

    protected void initDesc() {
        // Name and display name get the same text.
        getBeanDescriptor().setName("Row Selector");
        getBeanDescriptor().setDisplayName("Row Selector");
        getBeanDescriptor().setShortDescription(
            "Allows an end-user to filter a DataSet's rows based on a tree representing the data available.");
    }

}
