// Stand-in for the host client's drawing helpers.
package com.garvozo.ignition.client.util.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class DrawingUtilities {

    private DrawingUtilities() {
    }

    public static int round(double value) {
        return (int) Math.round(value);
    }

    /**
     * The image scaled to width x height with the interpolation hint; with higherQuality a downscale goes in halving
     * steps.
     */
    public static BufferedImage getScaledInstance(BufferedImage image, int width, int height, Object hint,
                                                  boolean higherQuality) {
        int type = image.getTransparency() == BufferedImage.OPAQUE ? BufferedImage.TYPE_INT_RGB
            : BufferedImage.TYPE_INT_ARGB;
        BufferedImage result = image;
        int w = higherQuality ? image.getWidth() : width;
        int h = higherQuality ? image.getHeight() : height;
        do {
            w = higherQuality && w > width ? Math.max(width, w / 2) : width;
            h = higherQuality && h > height ? Math.max(height, h / 2) : height;
            BufferedImage step = new BufferedImage(Math.max(1, w), Math.max(1, h), type);
            Graphics2D g = step.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g.drawImage(result, 0, 0, step.getWidth(), step.getHeight(), null);
            g.dispose();
            result = step;
        } while (w != width || h != height);
        return result;
    }
}
