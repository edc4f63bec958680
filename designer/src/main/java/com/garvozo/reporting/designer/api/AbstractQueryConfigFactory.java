package com.garvozo.reporting.designer.api;

import com.garvozo.ignition.common.BundleUtil;

/**
 * A {@link QueryConfigFactory} implementation that covers common configuration.
 */
public abstract class AbstractQueryConfigFactory implements QueryConfigFactory {
    private final String id;
    private final String nameKey;
    private final String defaultDataKey;

    /**
     * Creates a query config factory with a "data" default key.
     */
    public AbstractQueryConfigFactory(String id, String nameKey) {
        // Query results go to the "data" key unless a subclass passes its own default.
        this(id, nameKey, "data");
    }

    /**
     * Creates a query config factory with the given default key.
     */
    public AbstractQueryConfigFactory(String id, String nameKey, String defaultDataKey) {
        this.id = id;
        this.nameKey = nameKey;
        this.defaultDataKey = defaultDataKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        // nameKey is a prefix. For example, a key of "x.Query" resolves the bundle entry
        // "x.Query.Name".
        return BundleUtil.i18n(nameKey + ".Name");
    }

    @Override
    public String getDefaultDataKey() {
        return defaultDataKey;
    }

    @Override
    public String getTooltip() {
        // The tooltip uses the same prefix with ".Tooltip", read through the bundle directly
        // rather than through i18n.
        return BundleUtil.get().getString(nameKey + ".Tooltip");
    }
}
