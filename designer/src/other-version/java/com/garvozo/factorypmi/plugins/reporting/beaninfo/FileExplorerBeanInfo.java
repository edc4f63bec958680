/*
 * Describes the FileExplorer component to the designer without any customizer, since the
 * constructor passes only the component class. initProperties removes opaque, adds cursor handling
 * and four data and behavior entries. getIcon returns the folder_view icon at two sizes, and
 * initDesc names the component.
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
        // Runs first so the removal and additions below act on the list the base call has set up.
        super.initProperties();

        removeProp("opaque");
        addCursorCode();

        // selectedPath is the only entry here added through addBoundProp; its flag 48 matches the
        // one given to rootDir below.
        addBoundProp("selectedPath", "Selected Path", "The selected file or folder's path.", "Data", 48);
        addProp("selectedPathIsFile", "Selected Path Is File", "True if the selected path is a file, not a directory.", "Data", 9);
        // The description is joined from two literals; its example string splits on semicolons
        // into three extensions.
        addProp("fileFilter", "File extension filter", "Semi-colon separated list of extensions to " +
                "filter out files, such as pdf or txt. Example \"pdf;html;txt\" shows pdf, html and text documents.",
                "Behavior", 32);
        addProp("rootDir", "Root Directory", "A directory to act as the root of the file explorer.", "Behavior", 48);
    }//end initProperties

    public Image getIcon(int what) {

        // Icons come from IconUtil by the name folder_view rather than from a resource file, with
        // S_16 and S_32 choosing the size; other kinds return null.
        switch(what) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                return IconUtil.getIcon("folder_view", IconUtil.S_16).getImage();
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                return IconUtil.getIcon("folder_view", IconUtil.S_32).getImage();
            default:
                return null;
        }
    }

    protected void initDesc() {
        getBeanDescriptor().setName("File Explorer");
        getBeanDescriptor().setDisplayName("File Explorer");
        getBeanDescriptor().setShortDescription("A file explorer that can be filtered by extension.");
    }

}//FileExplorerBeanInfo
