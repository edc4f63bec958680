// Stand-in for the Vision module's extension function descriptor: a script function a component offers to
// override, with its return type and description (its arguments are taken, not kept). Built with
// newFunction(name)...build().
package com.garvozo.vision.api.designer.beans;

public class ExtensionFunctionDescriptor {
    private final String name;
    private final Class<?> returnType;
    private final String description;

    private ExtensionFunctionDescriptor(String name, Class<?> returnType, String description) {
        this.name = name;
        this.returnType = returnType;
        this.description = description;
    }

    public static Builder newFunction(String name) {
        return new Builder(name);
    }

    public String getName() { return name; }
    public Class<?> getReturnType() { return returnType; }
    public String getDescription() { return description; }

    public static class Builder {
        private final String name;
        private Class<?> returnType = Void.class;
        private String description = "";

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
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(name, returnType, description);
        }
    }
}
