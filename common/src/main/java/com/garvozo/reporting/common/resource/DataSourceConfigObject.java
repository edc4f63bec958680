package com.garvozo.reporting.common.resource;

import java.io.Serializable;

/**
 * The configuration of one report data source (static, script or query data); stored in a
 * {@link DataSourceConfig} and handed to the data source type that runs it.
 */
public interface DataSourceConfigObject extends Serializable {
}
