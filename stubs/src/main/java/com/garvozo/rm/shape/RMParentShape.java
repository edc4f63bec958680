// Stand-in for the report engine's parent shape: a shape holding child shapes.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.List;

public class RMParentShape extends RMShape {
    private List<RMShape> children = new ArrayList<>();

    public List<RMShape> getChildren() { return children; }
    public int getChildCount() { return children.size(); }
    public RMShape getChild(int index) { return children.get(index); }

    /** Adds the child and returns it. */
    public <T extends RMShape> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMParentShape copy = (RMParentShape) super.generate(scopes);
        copy.children = new ArrayList<>();
        for (RMShape child : children) {
            copy.children.add(child.generate(scopes));
        }
        return copy;
    }

    @Override
    public RMParentShape clone() {
        RMParentShape copy = (RMParentShape) super.clone();
        copy.children = new ArrayList<>();
        for (RMShape child : children) {
            copy.children.add(child.clone());
        }
        return copy;
    }

    @Override
    public String getXMLName() {
        return "group";
    }
}
