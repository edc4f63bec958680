/*
 * Holds a script data source: the script body text and the source's name, as plain fields with no
 * checks, serializable with the rest of the report's data configuration.
 */
package com.garvozo.reporting.common.data;

import com.garvozo.reporting.common.resource.DataSourceConfigObject;

/**
 * A script data source: the indented body of {@code updateData(data, sample)}, and the source's name.
 */
public class ScriptReportDataObject implements DataSourceConfigObject {

    private static final long serialVersionUID = 1L;

    /**
     * Kept exactly as set; nothing here validates or reformats it.
     */
    private String script;
    private String name;

    public ScriptReportDataObject() {
    }

    public ScriptReportDataObject(String script, String name) {
        this.script = script;
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
