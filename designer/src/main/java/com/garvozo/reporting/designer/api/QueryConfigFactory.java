package com.garvozo.reporting.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;

/**
 * An interface for factories that create config objects and panels for interacting with {@link QueryConfig} subclass
 * instances. The factory is registered with {@link DesignerDataSourceRegistry#register} and unregistered with
 * {@link DesignerDataSourceRegistry#unregisterQueryType}.
 */
public interface QueryConfigFactory {
    /**
     * An ID for the QueryConfig this factory creates, used to register this factory with
     * {@link DesignerDataSourceRegistry}.
     *
     * @return a String value.
     */
    String getId();

    /**
     * Returns a localized String to display in the QueryConfigPanel's Query Type ComboBox of allowable types of
     * queries.
     *
     * @return a String value.
     */
    String getDisplayName();

    /**
     * A localized tooltip for the query type, for when the type is in the QueryConfigPanel's Query Type ComboBox.
     *
     * @return a String value.
     */
    String getTooltip();

    /**
     * A datakey where the query's result should be written to, if not otherwise specified via the query config.
     *
     * @return a String value.
     */
    String getDefaultDataKey();

    /**
     * Creates a new, empty QueryConfig for this QueryConfigFactory's handled QueryConfig type.
     *
     * @return an empty (or default configured) QueryConfig value.
     */
    QueryConfig newConfigObject();

    /**
     * Creates and returns a new {@link QueryConfigPanel} for configuring the given query config.
     *
     * @param context     the Designer context.
     * @param resource    the resource the config panel will apply to.
     * @param queryConfig an initialized query config value.
     * @return a QueryConfigPanel to be added to a container on the {@link QueryConfigPanelContainer}.
     */
    QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource resource, QueryConfig queryConfig);
}
