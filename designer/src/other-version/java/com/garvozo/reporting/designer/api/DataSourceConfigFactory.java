package com.garvozo.reporting.designer.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.resource.ReportResource;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * A factory to create new {@link Serializable} configuration objects, create {@link DataSourceConfigPanel} instances,
 * and to retrieve the default datakeys. The factory is registered with {@link DesignerDataSourceRegistry#register} and
 * unregistered with {@link DesignerDataSourceRegistry#unregisterDataSource}.
 */
public interface DataSourceConfigFactory {
    /**
     * Unique ID for the datasource, to identify the factory with.
     *
     * @return a String value.
     */
    String getId();

    /**
     * Localized name for the datasource.
     *
     * @return a String value.
     */
    String getDisplayName();

    /**
     * Small icon representing the datasource.
     *
     * @return an Icon.
     */
    Icon getSmallIcon();

    /**
     * Creates a new, empty configuration object for the datasource. This is used when the user first selects the
     * datasource during datasource selection.
     *
     * @return a {@link Serializable} object.
     */
    Serializable newConfigObject();

    /**
     * Creates a {@link DataSourceConfigPanel} for the given config object. Config objects will either be created by
     * {@link #newConfigObject} or loaded from a {@link ReportResource}'s data map.
     *
     * @param context      the Designer context.
     * @param resource     the resource the config panel is being used with.
     * @param configObject the configuration object.
     * @return a DataSourceConfigPanel for the object.
     */
    DataSourceConfigPanel createConfigPanel(DesignerContext context, ReportResource resource, Serializable configObject);

    /**
     * Returns an Optional with the datakey that this datasource writes their data to for use in Queries. If there is a
     * datakey, the returned Optional should be populated with a String (or any {@link Object#toString()}-enabled
     * value). If no datakey exists for this datasource, return {@link Optional#absent()}.
     *
     * @param configObject the configuration object for the datasource.
     * @return an Optional with the non-empty datakey, or an empty optional.
     */
    Optional getDataKeyForConfigObject(Serializable configObject);
}
