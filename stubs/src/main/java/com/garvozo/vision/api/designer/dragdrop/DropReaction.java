// Stand-in for the Vision designer's drop reaction: how a window drop handler answers a drag over a window.
package com.garvozo.vision.api.designer.dragdrop;

import java.awt.dnd.DnDConstants;

public enum DropReaction {
    Copy(DnDConstants.ACTION_COPY),
    None(DnDConstants.ACTION_NONE);

    private final int dndAction;

    DropReaction(int dndAction) {
        this.dndAction = dndAction;
    }

    public int getDndAction() {
        return dndAction;
    }
}
