package com.garvozo.reporting.client;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.data.NamedQueryConfig;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.common.resource.DataSourceConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Collects the named queries a report's query data sources use, as the designer's project holds them (edits not
 * yet saved included), so that the gateway runs these copies when it gathers sample data.
 */
public final class NamedQueryUtils {

    private NamedQueryUtils() {
    }

    /** Named query path to the designer's copy of the named query, for every named query the data sources use. */
    public static Map<String, Object> getExtraConfigs(DesignerContext context, List<DataSourceConfig> datasources) {
        Map<String, Object> extraConfigs = new HashMap<>();
        if (datasources == null) {
            return extraConfigs;
        }
        for (DataSourceConfig datasource : datasources) {
            if (datasource.getConfigObject() instanceof QueryReportDataObject query) {
                collect(context, query.getRootQuery(), extraConfigs);
            }
        }
        return extraConfigs;
    }

    private static void collect(DesignerContext context, QueryReportDataObject.SubQuery query,
                                Map<String, Object> extraConfigs) {
        if (query == null) {
            return;
        }
        if (query.getQueryConfig() instanceof NamedQueryConfig config && config.getPath() != null
            && !extraConfigs.containsKey(config.getPath())) {
            findNamedQuery(context, config.getPath()).ifPresent(nq -> extraConfigs.put(config.getPath(), nq));
        }
        if (query.getChildren() != null) {
            for (QueryReportDataObject.SubQuery child : query.getChildren()) {
                collect(context, child, extraConfigs);
            }
        }
    }

    /** The project's named query at the path, when the project holds it as serialized data. */
    private static Optional<NamedQuery> findNamedQuery(DesignerContext context, String path) {
        Optional<ImmutableBytes> data = context.getProject().getResource(NamedQuery.RESOURCE_TYPE.subPath(path))
            .flatMap(Resource::getData);
        if (data.isEmpty() || !data.get().hasBytes()) {
            return Optional.empty();
        }
        try {
            for (Object object : context.createDeserializer().deserialize(data.get().getBytes()).getRootObjects()) {
                if (object instanceof NamedQuery namedQuery) {
                    return Optional.of(namedQuery);
                }
            }
        } catch (Exception e) {
            ReportingModule.getLogger("NamedQueryUtils").warnf("Could not read named query %s: %s", path, e);
        }
        return Optional.empty();
    }
}
