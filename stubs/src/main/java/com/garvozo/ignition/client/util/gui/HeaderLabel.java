// Stand-in for the host client's section header: a bold label.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class HeaderLabel extends JLabel {

    public static final Font FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD);

    public HeaderLabel(String text) {
        super(text);
        setFont(FONT);
    }

    /** A header showing the text of the bundle key. */
    public static HeaderLabel forKey(String bundleKey) {
        return new HeaderLabel(BundleUtil.i18n(bundleKey));
    }
}
