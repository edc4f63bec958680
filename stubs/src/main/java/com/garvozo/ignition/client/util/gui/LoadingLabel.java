// Stand-in for the host client's "loading" indicator label (the animation image is not shipped: a placeholder).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.BlankIcon;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Graphics;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class LoadingLabel extends JLabel {

    public static final Icon LOADING_GIF = new BlankIcon("loading", 16, 16);

    private boolean fillBackground = true;

    public LoadingLabel() {
        super(BundleUtil.i18n("words.loading"), LOADING_GIF, SwingConstants.CENTER);
    }

    /** Whether the label paints its background (default true). */
    public void setFillBackground(boolean fillBackground) {
        this.fillBackground = fillBackground;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (fillBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }
}
