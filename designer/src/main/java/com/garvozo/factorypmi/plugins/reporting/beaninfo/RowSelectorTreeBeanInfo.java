/*
 * Describes the Row Selector component to the designer and pairs RowSelectorTree with its own
 * customizer. initProperties keeps every inherited property and adds cursor support. It then
 * registers appearance and behavior settings for the tree, transient input and output datasets,
 * stored data and filter configuration, and a transient loading count. getIcon and initDesc supply
 * images and text.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree;
import com.garvozo.factorypmi.plugins.reporting.customizers.RowSelectorTreeCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;

public class RowSelectorTreeBeanInfo extends CommonBeanInfo {
    public RowSelectorTreeBeanInfo() {
        super(RowSelectorTree.class, new CustomizerDescriptor[] {
            new CustomizerDescriptor(
                RowSelectorTreeCustomizer.class,
                "Row Selector Tree Customizer",
                "row-selector-customizer", null, "Opens the row selector component customizer.", null
            )
        });
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // Unlike the other descriptors in this package, opaque is kept here.
        addCursorCode();

        this.addProp("selectionBackground", "Selection Background", "The background color of the selected node.", "Appearance");
        this.addProp("allDataNodeText", "All Data Node Text", "Text for the 'All Data' node, if it is displayed", "Appearance");
        this.addProp("unknownNodeText", "Unknown Node Text", "Text for any 'Unknown' nodes (nodes where the data didn't match filter)", "Appearance");
        // The only property in this method given an explicit editor class, ImagePathEditor, with
        // 32 passed before it.
        this.addProp("unknownIconPath", "Unknown Node Icon", "Icon for any 'Unknown' nodes (nodes where data didn't match filter)", "Appearance", 32, ImagePathEditor.class);

        this.addProp("showAllDataNode", "Show All Data Node", "Should the 'All Data' (root) node be shown or hidden?", "Behavior");
        // Its description says the root node is selected as well as expanded when the window
        // opens.
        this.addProp("expandAllDataNode", "Expand All Data Node", "If true, the 'All Data' (root) node will be expanded and selected when the user opens this window. ", "Behavior");

        this.addProp("showRootHandles", "Show Root Handles", "Should root-level nodes have collapse handles?", "Behavior");
        this.addProp("showNodeSize", "Show Node Size", "If true, the number of rows in each node will be shown", "Behavior");

        // dataIn and dataOut are both transient under Data, passed 0 and 1. Their descriptions say
        // dataOut follows the user's selection in the tree built from dataIn.
        this.addTransientProp("dataIn", "Data In", "The input of the row selection tree. The filter tree changes based on this Dataset.",
                "Data", 0);

        this.addTransientProp("dataOut", "Data Out", "The output of the row selection tree. Changes based on user selection in the filter tree.",
                "Data", 1);

        // data and filters use the same empty-description form with 8 that dynamicProps and
        // datasets use elsewhere.
        this.addProp("data", "Data", "", 8);

        this.addProp("filters", "Filters", "", 8);

        // Passed 9 with no category, as ReportPanel does for its own propertiesLoading.
        this.addTransientProp("propertiesLoading", "Properties Loading", "The number of properties currently being loaded", 9);
    }

    @Override
    public Image getIcon(int kind) {
        Image img = null;

        // Null comes back for any icon kind outside the two sizes.
        switch(kind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                img = IconUtil.getRootIcon("components/icons/RowSelectorTree_16.png").getImage();
                break;
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                img = IconUtil.getRootIcon("components/icons/RowSelectorTree_32.png").getImage();
                break;
            default:
                break;
        }
        return img;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Row Selector");
        getBeanDescriptor().setDisplayName("Row Selector");
        getBeanDescriptor().setShortDescription("Allows an end-user to filter a Dataset's rows based on a tree representing the data available.");
    }
}
