/*
 * Holds a static data source: a data key, the format of its text, and the text itself. fromJson
 * reads the JSON form with a plain Gson, which matches enum values by their exact names CSV and
 * JSON.
 */
package com.garvozo.reporting.common.data;

import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.google.gson.Gson;

/**
 * A static data source: text in JSON or CSV stored under a data key.
 */
public class StaticReportDataObject implements DataSourceConfigObject {

    private static final long serialVersionUID = 1L;

    public enum StaticDataFormat {
        JSON, CSV
    }

    private String key;
    /**
     * CSV unless set; Gson keeps this default when the JSON has no format member, because it runs
     * the no-argument constructor, while an unrecognized name gives null.
     */
    private StaticDataFormat format = StaticDataFormat.CSV;
    private String data;

    public StaticReportDataObject() {
    }

    public StaticReportDataObject(String key, StaticDataFormat format, String data) {
        this.key = key;
        this.format = format;
        this.data = data;
    }

    /** Reads the JSON form {@code {"key": ..., "format": "CSV"|"JSON", "data": ...}}. */
    public static StaticReportDataObject fromJson(String json) {
        return new Gson().fromJson(json, StaticReportDataObject.class);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public StaticDataFormat getFormat() {
        return format;
    }

    public void setFormat(StaticDataFormat format) {
        this.format = format;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
