package com.garvozo.reporting.gateway.api;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.gateway.ReportingGatewayHook;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gateway data source registry allows other modules to register and unregister data sources,
 * and allows the gateway module to lookup individual data sources by id.
 */
@SuppressWarnings("nls")
public final class GatewayDataSourceRegistry {

    /**
     * Returns the registry held by the reporting gateway hook for this context.
     */
    public static GatewayDataSourceRegistry get(GatewayContext context) {
        return ReportingGatewayHook.get(context).getRegistry();
    }


    /**
     * Report and query sources live in separate maps, so the same id can be used once in each.
     * ConcurrentHashMap rejects null keys and values, so a null id or source throws
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, ReportDataSource> dataSources = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, QuerySource>  querySources = new ConcurrentHashMap<>();

    /**
     * Registers a report data source with Ignition Reporting, keyed by its id.
     */
    public void register(ReportDataSource dataSource) {
        // A source registered under an id that is already present replaces the earlier one.
        dataSources.put(dataSource.getId(), dataSource);
    }

    /**
     * Unregisters a report data source from Ignition Reporting.
     */
    public Optional<ReportDataSource> unregisterDataSource(String id) {
        // Empty when nothing is registered under the id.
        return Optional.ofNullable(dataSources.remove(id));
    }

    public Optional<ReportDataSource> findDataSource(String id) {
        return Optional.ofNullable(dataSources.get(id));
    }
    
    /**
     * Registers a query data source with Ignition Reporting, keyed by its id.
     */
    public void register(QuerySource querySource) {
        querySources.put(querySource.getId(), querySource);
    }

    /**
     * Unregisters a query data source from Ignition Reporting.
     */
    public Optional<QuerySource> unregisterQuerySource(String id) {
        return Optional.ofNullable(querySources.remove(id));
    }

    public Optional<QuerySource> findQuerySource(String id) {
        return Optional.ofNullable(querySources.get(id));
    }
}
