// Stand-in for the host designer's expression function list: the functions an expression editor
// offers in its Functions menu (the stand-in host's expression language).
package com.garvozo.ignition.designer.scripteditor.component;

import java.util.List;

public class ExpressionFunctionFactory {

    private final List<String> functionNames;

    public ExpressionFunctionFactory(List<String> functionNames) {
        this.functionNames = List.copyOf(functionNames);
    }

    public List<String> getFunctionNames() {
        return functionNames;
    }
}
