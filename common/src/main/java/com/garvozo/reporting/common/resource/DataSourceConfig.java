package com.garvozo.reporting.common.resource;

import java.io.Serializable;

/**
 * One data source of a report: the id of the registered data source type and that type's configuration.
 */
public class DataSourceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataSourceId;
    private Serializable configObject;

    public DataSourceConfig() {
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Serializable getConfigObject() {
        return configObject;
    }

    public void setConfigObject(Serializable configObject) {
        this.configObject = configObject;
    }
}
