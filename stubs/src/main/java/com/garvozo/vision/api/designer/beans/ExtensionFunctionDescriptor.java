// Stand-in for the Vision module's extension function descriptor: a script function a component offers to
// override, with its return type, description and arguments. Built with newFunction(name)...build().
package com.garvozo.vision.api.designer.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtensionFunctionDescriptor {
    private final String name;
    private final Class<?> returnType;
    private final String description;
    private final Map<String, String> args;

    private ExtensionFunctionDescriptor(String name, Class<?> returnType, String description, Map<String, String> args) {
        this.name = name;
        this.returnType = returnType;
        this.description = description;
        this.args = Collections.unmodifiableMap(args);
    }

    public static Builder newFunction(String name) {
        return new Builder(name);
    }

    public String getName() { return name; }
    public Class<?> getReturnType() { return returnType; }
    public String getDescription() { return description; }
    /** Argument names (in order) with their descriptions. */
    public Map<String, String> getArgs() { return args; }
    public List<String> getArgNames() { return new ArrayList<>(args.keySet()); }

    public static class Builder {
        private final String name;
        private Class<?> returnType = Void.class;
        private String description = "";
        private final Map<String, String> args = new LinkedHashMap<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder returns(Class<?> type) {
            this.returnType = type;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder arg(String argName, String argDescription) {
            args.put(argName, argDescription);
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(name, returnType, description, new LinkedHashMap<>(args));
        }
    }
}
