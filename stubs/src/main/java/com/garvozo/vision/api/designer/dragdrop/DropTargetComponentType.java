// Stand-in for the Vision designer's drop target kind: which component a window drop handler receives as
// "droppedOn" (Container: the innermost Vision container under the drop point).
package com.garvozo.vision.api.designer.dragdrop;

public enum DropTargetComponentType {
    Container
}
