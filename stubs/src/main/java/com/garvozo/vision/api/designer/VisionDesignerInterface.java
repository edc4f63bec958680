// Stand-in for the Vision module's designer interface: what the designer context returns for module id
// "com.garvozo.vision" (the palette and the window drop handlers).
package com.garvozo.vision.api.designer;

import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.Palette;

public interface VisionDesignerInterface {
    Palette getPalette();

    void addWindowDropHandler(WindowDropHandler handler);

    void removeWindowDropHandler(WindowDropHandler handler);
}
