// Stand-in for the host platform's extension function descriptor: a script function the user writes the body of
// (its name, description and parameters). Its script is "def name(param, ...):" followed by the body lines.
package com.garvozo.ignition.common.script.typing;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ExtensionFunctionDescriptor {

    /** The comment line that addBackwardsCompatibilityWarning puts first. */
    public static final String BACKWARDS_COMPATIBILITY_WARNING =
        "# This function is edited in the designer: only its body is kept when it is opened there.";

    private final String name;
    private final String description;
    private final List<Param> params;

    private ExtensionFunctionDescriptor(String name, String description, List<Param> params) {
        this.name = name;
        this.description = description;
        this.params = List.copyOf(params);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The parameter names, in order. */
    public List<String> getParamNames() {
        return params.stream().map(Param::name).collect(Collectors.toList());
    }

    /** The body of the named function in the script: the lines after its "def" line (the script itself if none). */
    public static String extractUserScript(String script, String functionName) {
        List<String> lines = List.of(script.split("\n", -1));
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("def " + functionName + "(")) {
                return String.join("\n", lines.subList(i + 1, lines.size()));
            }
        }
        return script;
    }

    /** The script with the warning comment as its first line (once). */
    public static String addBackwardsCompatibilityWarning(String script) {
        return script.startsWith(BACKWARDS_COMPATIBILITY_WARNING) ? script
            : BACKWARDS_COMPATIBILITY_WARNING + "\n" + script;
    }

    public record Param(String name, String description, TypeDescriptor type) {
    }

    public static final class Builder {
        private final String name;
        private String description = "";
        private final List<Param> params = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder param(String name, String description, TypeDescriptor type) {
            params.add(new Param(name, description, type));
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(name, description, params);
        }
    }
}
