// Stand-in for the report engine's spring shape: a group whose children keep their place when it is resized.
package com.garvozo.rm.shape;

public class RMSpringShape extends RMParentShape {

    @Override
    public String getXMLName() {
        return "springs";
    }
}
