// Stand-in for the host designer's zoomable editor: what the status bar's zoom indicator drives.
package com.garvozo.ignition.designer.gui;

public interface ZoomableResourceEditor {

    void setZoom(int percent);

    int getZoom();

    void fitViewerToScreen();

    boolean isZoomingEnabled();

    ZoomIndicator getZoomIndicator();
}
