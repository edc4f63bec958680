package com.garvozo.reporting.common.data;

import java.io.Serializable;

/**
 * A static data source: text in JSON or CSV stored under a data key.
 */
public class StaticReportDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum StaticDataFormat {
        JSON, CSV
    }

    private String key;
    private StaticDataFormat format = StaticDataFormat.CSV;
    private String data;

    public StaticReportDataObject() {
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
