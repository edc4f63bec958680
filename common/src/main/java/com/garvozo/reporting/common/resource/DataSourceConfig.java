package com.garvozo.reporting.common.resource;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

/**
 * One data source of a report: the id of the registered data source type and that type's configuration. The
 * configuration may also come as JSON text only (see {@link #getConfigObjectJson()}); the data source type's
 * factory then parses it into the config object.
 */
public class DataSourceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataSourceId;
    private DataSourceConfigObject configObject;
    private String configObjectJson;

    public DataSourceConfig() {
    }

    public DataSourceConfig(String dataSourceId, DataSourceConfigObject configObject) {
        this.dataSourceId = dataSourceId;
        this.configObject = configObject;
    }

    /** A distinct copy: the config object is copied deeply, so edits to the copy leave this one alone. */
    public DataSourceConfig(DataSourceConfig other) {
        this.dataSourceId = other.dataSourceId;
        this.configObject = other.configObject == null ? null : SerializationUtils.clone(other.configObject);
        this.configObjectJson = other.configObjectJson;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /** The config object, or null while only its JSON form is known. */
    public DataSourceConfigObject getConfigObject() {
        return configObject;
    }

    public void setConfigObject(DataSourceConfigObject configObject) {
        this.configObject = configObject;
    }

    /** Sets a config given as a plain Serializable; it must be a {@link DataSourceConfigObject}. */
    public void setConfigObject(Serializable configObject) {
        if (configObject != null && !(configObject instanceof DataSourceConfigObject)) {
            throw new IllegalArgumentException("Not a data source configuration: " + configObject.getClass().getName());
        }
        this.configObject = (DataSourceConfigObject) configObject;
    }

    /** The configuration as JSON text, when the source was stored in that form; otherwise null. */
    public String getConfigObjectJson() {
        return configObjectJson;
    }

    public void setConfigObjectJson(String configObjectJson) {
        this.configObjectJson = configObjectJson;
    }
}
