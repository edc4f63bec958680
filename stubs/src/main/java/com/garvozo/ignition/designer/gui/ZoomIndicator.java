// Stand-in for the host designer's zoom indicator: a status bar display with zoom out, the zoom
// percent and zoom in, driving a ZoomableResourceEditor.
package com.garvozo.ignition.designer.gui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ZoomIndicator extends JPanel {

    private static final int[] STEPS = {10, 25, 33, 50, 67, 75, 100, 125, 150, 200, 300, 400, 800};

    private final ZoomableResourceEditor editor;
    private final JLabel label = new JLabel("100%");

    public ZoomIndicator(ZoomableResourceEditor editor) {
        super(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        this.editor = editor;
        JButton out = new JButton("-");
        JButton in = new JButton("+");
        out.setFocusable(false);
        in.setFocusable(false);
        out.addActionListener(e -> zoomOut());
        in.addActionListener(e -> zoomIn());
        add(out);
        add(label);
        add(in);
    }

    public void setLabelPercent(int percent) {
        label.setText(percent + "%");
    }

    /** Shows the editor's current zoom. */
    public void updateLabel() {
        setLabelPercent(editor.getZoom());
    }

    public void zoomIn() {
        int zoom = editor.getZoom();
        for (int step : STEPS) {
            if (step > zoom) {
                setZoom(step);
                return;
            }
        }
    }

    public void zoomOut() {
        int zoom = editor.getZoom();
        for (int i = STEPS.length - 1; i >= 0; i--) {
            if (STEPS[i] < zoom) {
                setZoom(STEPS[i]);
                return;
            }
        }
    }

    private void setZoom(int percent) {
        if (editor.isZoomingEnabled()) {
            editor.setZoom(percent);
            setLabelPercent(percent);
        }
    }
}
