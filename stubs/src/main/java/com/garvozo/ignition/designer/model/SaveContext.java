// Stand-in for the host designer's save context: handed to the module hooks when a save starts.
package com.garvozo.ignition.designer.model;

public class SaveContext {

    private final String projectName;

    public SaveContext(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }
}
