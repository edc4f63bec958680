/*
 * Holds a query data source as a tree of SubQuery nodes, each pairing a data key with a
 * QueryConfig and a list of child nodes, and reads that tree from JSON. fromJson builds a Gson
 * whose QueryConfig adapter reads each config's queryTypeId and deserializes the object as the
 * class registered under that id in QUERY_TYPES, so every node keeps its concrete config type;
 * Aggregate values are read by AggregationMode constant name. A new config type must be added to
 * QUERY_TYPES with an id unlike the other five, since Collectors.toMap throws on a duplicate key
 * when the class loads.
 */
package com.garvozo.reporting.common.data;

import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.AlarmJournalQueryConfig;
import com.garvozo.reporting.common.data.query.PrepStmtQueryConfig;
import com.garvozo.reporting.common.data.query.SimpleSqlQueryConfig;
import com.garvozo.reporting.common.data.query.TagCalculationQueryConfig;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig;
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A query data source: a root query and its tree of sub-queries, each run once per row of its parent.
 */
public class QueryReportDataObject implements DataSourceConfigObject {

    private static final long serialVersionUID = 1L;

    private SubQuery rootQuery;

    /** The query config classes by query type id, for reading the JSON form. */
    private static final Map<String, Class<? extends QueryConfig>> QUERY_TYPES = Stream.of(
            new PrepStmtQueryConfig(), new SimpleSqlQueryConfig(), new NamedQueryConfig(), new TagHistQueryConfig(),
            new TagCalculationQueryConfig(), new AlarmJournalQueryConfig())
        .collect(Collectors.toMap(QueryConfig::getQueryTypeId, QueryConfig::getClass));

    public QueryReportDataObject() {
    }

    public QueryReportDataObject(SubQuery rootQuery) {
        this.rootQuery = rootQuery;
    }

    /**
     * Reads the JSON form: {@code {"rootQuery": {"dataKey": ..., "queryConfig": {"queryTypeId": ..., <bean
     * fields>}, "children": [...]}}}. The query type id picks the config class.
     */
    public static QueryReportDataObject fromJson(String json) {
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(QueryConfig.class, (JsonDeserializer<QueryConfig>) (element, type, context) -> {
                JsonObject object = element.getAsJsonObject();
                // A missing queryTypeId becomes a null key; no registered config returns a null
                // id, so the lookup finds no class and the read fails below.
                String typeId = object.has("queryTypeId") ? object.get("queryTypeId").getAsString() : null;
                Class<? extends QueryConfig> configClass = QUERY_TYPES.get(typeId);
                if (configClass == null) {
                    // The exception passes out of gson.fromJson, so one bad config fails the whole
                    // data source rather than dropping that node.
                    throw new JsonParseException("Unknown query type: " + typeId);
                }
                // Deserializing as the concrete class, not QueryConfig, keeps Gson from calling
                // this adapter again; queryTypeId matches no field of the six config classes, and
                // Gson skips members it has no field for.
                return context.deserialize(object, configClass);
            })
            .registerTypeAdapter(Aggregate.class, (JsonDeserializer<Aggregate>) (element, type, context) ->
                AggregationMode.valueOf(element.getAsString()))
            .create();
        // Gson runs the no-argument constructors, so defaults such as an empty children list stay
        // when the JSON omits them.
        return gson.fromJson(json, QueryReportDataObject.class);
    }

    public SubQuery getRootQuery() {
        return rootQuery;
    }

    public void setRootQuery(SubQuery rootQuery) {
        this.rootQuery = rootQuery;
    }

    /** One query of the tree: the data key its results go under, its configuration and its child queries. */
    public static class SubQuery implements Serializable {

        private static final long serialVersionUID = 1L;

        private String dataKey;
        private QueryConfig queryConfig;
        private List<SubQuery> children = new ArrayList<>();

        public SubQuery() {
        }

        public String getDataKey() {
            return dataKey;
        }

        public void setDataKey(String dataKey) {
            this.dataKey = dataKey;
        }

        public QueryConfig getQueryConfig() {
            return queryConfig;
        }

        public void setQueryConfig(QueryConfig queryConfig) {
            this.queryConfig = queryConfig;
        }

        public List<SubQuery> getChildren() {
            return children;
        }

        public void setChildren(List<SubQuery> children) {
            this.children = children;
        }

        public boolean hasChildren() {
            // Null-safe, since setChildren or an explicit null in the JSON can leave children
            // null.
            return children != null && !children.isEmpty();
        }
    }
}
