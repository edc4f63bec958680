/*
 * Describes the File Explorer component to the designer, with properties, icons and descriptive
 * text but no customizer. initProperties drops opaque from the inherited set. It then adds a bound
 * selectedPath and a selectedPathIsFile flag under Data, and the extension filter and root
 * directory under Behavior.
 */
package com.garvozo.factorypmi.plugins.reporting.beaninfo;

import com.garvozo.factorypmi.plugins.reporting.components.FileExplorer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.IntrospectionException;

import javax.swing.SwingConstants;

public class FileExplorerBeanInfo extends CommonBeanInfo implements SwingConstants {

    public FileExplorerBeanInfo() {
        super(FileExplorer.class);
    }


    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // This component is NOT opaque
        this.removeProp("opaque");

        this.addCursorCode();

        // Data
        this.addBoundProp("selectedPath", "Selected Path", "The selected file or folder's path.", "Data", 32);
        // Added with plain addProp rather than addBoundProp, and with 9 instead of the 32 passed
        // for the string properties in this method.
        this.addProp("selectedPathIsFile", "Selected Path Is File",
                "True if the selected path is a file, not a directory.", "Data", 9);

        // Behavior
        this.addProp("fileFilter", "File extension filter",
                "Semi-colon separated list of extensions to filter out files, such as pdf or txt. Example \"pdf;html;txt\" shows pdf, html and text documents.",
                "Behavior", 32);

        this.addProp("rootDir", "Root Directory",
                "A directory to act as the root of the file explorer.",
                "Behavior", 32);
    }


    public Image getIcon(int kind) {
        Image img = null;

        // Each size maps to its own PNG for both the color and the mono kind. Any other kind
        // leaves img null.
        switch(kind) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                img = IconUtil.getRootIcon("components/icons/FileExplorer_16.png").getImage();
                break;
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                img = IconUtil.getRootIcon("components/icons/FileExplorer_32.png").getImage();
                break;
            default:
                break;
        }
        return img;
    }


    /**
     * Name and display name are given the same string.
     */
    protected void initDesc() {
        getBeanDescriptor().setName("File Explorer");
        getBeanDescriptor().setDisplayName("File Explorer");
        getBeanDescriptor().setShortDescription("A file explorer that can be filtered by extension.");
    }
}
