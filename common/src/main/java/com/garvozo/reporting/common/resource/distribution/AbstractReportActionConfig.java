package com.garvozo.reporting.common.resource.distribution;

import java.io.Serializable;

/**
 * Configuration of one distribution action of a schedule (email, save, print, FTP or script).
 */
public abstract class AbstractReportActionConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    protected AbstractReportActionConfig(String name) {
        this.name = name;
    }

    /** The id the gateway picks the action by: {@code email}, {@code save}, {@code print}, {@code ftp} or {@code script}. */
    public abstract String getDistributionTypeId();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
