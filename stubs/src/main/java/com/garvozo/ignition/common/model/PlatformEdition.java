// Stand-in for the host platform's edition: the stand-in host is the standard edition, not Edge.
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    STANDARD("%s is not available in this edition."),
    EDGE("%s is not available on Edge.");

    private final String warningMessageTemplate;

    PlatformEdition(String warningMessageTemplate) {
        this.warningMessageTemplate = warningMessageTemplate;
    }

    public static PlatformEdition get() {
        return STANDARD;
    }

    public static boolean isEdge() {
        return get() == EDGE;
    }

    /** A message with one %s for the module name. */
    public String getWarningMessageTemplate() {
        return warningMessageTemplate;
    }
}
