// Stand-in for the host platform's "project cannot run" failure (old API generation).
package com.garvozo.ignition.common.project;

public class ProjectInvalidException extends Exception {

    public ProjectInvalidException(String message) {
        super(message);
    }
}
