// Stand-in for the host designer's image chooser: picks an image file; its path is returned.
package com.garvozo.ignition.designer.gui.tools;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImageChooser {

    private final JDialog owner;

    public ImageChooser(JDialog owner) {
        this.owner = owner;
    }

    /** The chosen image's path, or null when cancelled; starts at the given path if any. */
    public String choosePath(String initialPath) {
        JFileChooser chooser = new JFileChooser(initialPath == null ? null : new File(initialPath).getParentFile());
        chooser.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "gif", "bmp"));
        return chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
    }
}
