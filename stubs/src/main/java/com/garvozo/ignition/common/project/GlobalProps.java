// Stand-in for the host platform's project properties (defaults of a project).
package com.garvozo.ignition.common.project;

/**
 * Holds three project default names, fixed at construction and returned by the getters.
 */
public class GlobalProps {

    private final String defaultDatasourceName;
    private final String defaultSQLTagsProviderName;
    private final String authProfileName;

    public GlobalProps(String defaultDatasourceName, String defaultSQLTagsProviderName, String authProfileName) {
        this.defaultDatasourceName = defaultDatasourceName;
        this.defaultSQLTagsProviderName = defaultSQLTagsProviderName;
        this.authProfileName = authProfileName;
    }

    public String getDefaultDatasourceName() {
        return defaultDatasourceName;
    }

    public String getDefaultSQLTagsProviderName() {
        return defaultSQLTagsProviderName;
    }

    public String getAuthProfileName() {
        return authProfileName;
    }
}
