package com.garvozo.reporting.designer.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.designer.ReportingDesignerHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registry which provides registration for {@link DataSourceConfigFactory} and {@link QueryConfigFactory} instances.
 * These can be registered through the {@link ReportingDesignerHook#getDataSourceRegistry()}
 * method, and then unregistered by modules when those modules unload.
 *
 * @see DataSourceConfigFactory
 * @see QueryConfigFactory
 */
public final class DesignerDataSourceRegistry {
    private final Map<String, DataSourceConfigFactory> datasources;
    private final Map<String, QueryConfigFactory> queries;

    public DesignerDataSourceRegistry() {
        // Datasources have no defined order, so getDataSources() returns them in hash order.
        datasources = new HashMap<>();
        // LinkedHashMap keeps insertion order even when an existing key is put again.
        queries = new LinkedHashMap<>(); // Keeps query types in registration order.
    }

    /**
     * Retrieves the registry object from the Designer and returns it.
     *
     * @param context the Designer context.
     * @return a DesignerDataSourceRegistry populated with installed modules.
     */
    public static DesignerDataSourceRegistry get(DesignerContext context) {
        // The cast assumes the module under this ID is the reporting Designer hook. Any other type
        // throws ClassCastException.
        return ((ReportingDesignerHook) context.getModule("com.garvozo.reporting")).getDataSourceRegistry();
    }

    /**
     * Registers a new {@link DataSourceConfigFactory} to this registry.
     *
     * @param factory the installed factory.
     */
    public void register(DataSourceConfigFactory factory) {
        // Factories are keyed by getId(). Registering a second factory with the same ID replaces
        // the first, which can then no longer be found or unregistered.
        datasources.put(factory.getId(), factory);
    }

    /**
     * Registers a new {@link QueryConfigFactory} to this registry.
     *
     * @param factory the installed factory.
     */
    public void register(QueryConfigFactory factory) {
        // A replaced query ID keeps its original position in the order, even though it now maps to
        // the new factory.
        queries.put(factory.getId(), factory);
    }

    /**
     * Unregisters the {@link DataSourceConfigFactory} with the given ID.
     * @param id the ID of the factory.
     * @return an Optional populated with the factory, or empty if that factory didn't exist.
     */
    public Optional<DataSourceConfigFactory> unregisterDataSource(String id) {
        // remove returns null for an unknown ID, and fromNullable turns that into an absent
        // Optional instead of throwing.
        return Optional.fromNullable(datasources.remove(id));
    }

    /**
     * Unregisters the {@link QueryConfigFactory} with the given ID.
     * @param id the ID of the factory.
     * @return an Optional populated with the factory, or empty if that factory didn't exist.
     */
    public Optional<QueryConfigFactory> unregisterQueryType(String id) {
        return Optional.fromNullable(queries.remove(id));
    }

    /**
     * Finds the {@link DataSourceConfigFactory} with the given ID.
     *
     * @param id the ID of the factory.
     * @return an Optional populated with the factory, or empty if one with that ID doesn't exist.
     */
    public Optional<DataSourceConfigFactory> findDataSource(String id) {
        return Optional.fromNullable(datasources.get(id));
    }

    /**
     * Finds the {@link QueryConfigFactory} with the given ID.
     *
     * @param id the ID of the factory.
     * @return an Optional populated with the factory, or empty if one with that ID doesn't exist.
     */
    public Optional<QueryConfigFactory> findQueryType(String id) {
        return Optional.fromNullable(queries.get(id));
    }

    /**
     * @return an Iterable with all registered {@link DataSourceConfigFactory} instances.
     */
    public Iterable<DataSourceConfigFactory> getDataSources() {
        // This returns a copy. Later registrations don't appear in it, and changes to the list
        // don't touch the registry.
        return new ArrayList<>(datasources.values());
    }

    /**
     * @return an Iterable with all registered {@link QueryConfigFactory} instances.
     */
    public Iterable<QueryConfigFactory> getQueryTypes() {
        return new ArrayList<>(queries.values());
    }

}
