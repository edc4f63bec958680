package com.garvozo.reporting.common.data;

import java.io.Serializable;

/**
 * A script data source: the indented body of {@code updateData(data, sample)}, and the source's name.
 */
public class ScriptReportDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String script;
    private String name;

    public ScriptReportDataObject() {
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
