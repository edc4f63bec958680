/*
 * Abstract base for data source config factories that keeps an ID and a bundle key, returns the ID
 * as given, localizes the key for the display name and gives no small icon.
 */
package com.garvozo.reporting.designer.api;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.Icon;

/**
 * A {@link DataSourceConfigFactory} implementation that covers common configuration.
 */
public abstract class AbstractDataSourceConfigFactory implements DataSourceConfigFactory {
    private final String id;
    private final String nameKey;

    public AbstractDataSourceConfigFactory(String id, String nameKey) {
        this.id = id;
        this.nameKey = nameKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        // The key is looked up exactly as passed in, with no suffix appended.
        return BundleUtil.i18n(nameKey);
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

}
