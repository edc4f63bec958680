// Stand-in for the report engine's parent shape: a shape holding child shapes (a group).
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.List;

import com.garvozo.reporting.common.api.shape.KeyBase;

@KeyBase("reporting.Shapes.RMParentShape")
public class RMParentShape extends RMShape {
    private List<RMShape> children = new ArrayList<>();

    @Override
    public List<RMShape> getChildren() { return children; }
    @Override
    public int getChildCount() { return children.size(); }
    public RMShape getChild(int index) { return children.get(index); }
    public int indexOfChild(RMShape child) { return children.indexOf(child); }

    /** Adds the child and returns it. */
    public <T extends RMShape> T addChild(T child) {
        return addChild(child, children.size());
    }

    public <T extends RMShape> T addChild(T child, int index) {
        if (child.getParent() != null && child.getParent() != this) {
            child.getParent().removeChild(child);
        }
        children.remove(child);
        children.add(Math.min(index, children.size()), child);
        child.setParent(this);
        firePropertyChange("Child", null, child);
        return child;
    }

    public RMShape removeChild(RMShape child) {
        if (children.remove(child)) {
            child.setParent(null);
            firePropertyChange("Child", child, null);
        }
        return child;
    }

    public void removeChildren() {
        for (RMShape child : new ArrayList<>(children)) {
            removeChild(child);
        }
    }

    /** True when a click on a child selects the child at once (pages, documents), not this shape first. */
    public boolean childrenSuperSelectImmediately() {
        return false;
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMParentShape copy = (RMParentShape) super.generate(scopes);
        copy.children = new ArrayList<>();
        for (RMShape child : children) {
            copy.addChild(child.generate(scopes));
        }
        return copy;
    }

    @Override
    public RMParentShape clone() {
        RMParentShape copy = (RMParentShape) super.clone();
        copy.children = new ArrayList<>();
        for (RMShape child : children) {
            copy.addChild(child.clone());
        }
        return copy;
    }

    @Override
    public String getXMLName() {
        return "group";
    }
}
