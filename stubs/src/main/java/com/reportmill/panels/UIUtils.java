// Stand-in for the legacy editor's UI utilities: a file chooser that remembers the last folder.
package com.reportmill.panels;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.ribs.RibsUtils;

public class UIUtils {

    /** Lets the user choose a file to save (or open); returns its path, or null when cancelled. */
    public static String showChooser(boolean save, Component parent, String description, String extension) {
        JFileChooser chooser = new JFileChooser(RibsUtils.getPrefs().get("LastDir", null));
        chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        if (answer != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        RibsUtils.getPrefs().put("LastDir", file.getParent());
        String path = file.getPath();
        return save && !path.toLowerCase().endsWith("." + extension) ? path + "." + extension : path;
    }
}
