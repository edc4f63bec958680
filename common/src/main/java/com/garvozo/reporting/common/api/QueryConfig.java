package com.garvozo.reporting.common.api;

import java.io.Serializable;

/**
 * Configuration of one query; {@link #getQueryTypeId()} names the registered query source that runs it.
 */
public interface QueryConfig extends Serializable {

    String getQueryTypeId();
}
