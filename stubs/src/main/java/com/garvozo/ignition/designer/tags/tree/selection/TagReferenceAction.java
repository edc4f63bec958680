// Stand-in for the host designer's tag reference action base: how a chosen tag is written.
package com.garvozo.ignition.designer.tags.tree.selection;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class TagReferenceAction extends AbstractAction {

    public enum ReferenceStyle {
        /** {[provider]path}, a tag reference in an expression. */
        Expression,
        /** [provider]path */
        Path;

        public String format(String tagPath) {
            return this == Expression ? "{" + tagPath + "}" : tagPath;
        }
    }

    private ReferenceStyle style = ReferenceStyle.Path;

    protected TagReferenceAction(String name, Icon icon) {
        super(name, icon);
    }

    public void setStyle(ReferenceStyle style) {
        this.style = style;
    }

    public ReferenceStyle getStyle() {
        return style;
    }
}
