package com.garvozo.reporting.common.data;

import com.garvozo.reporting.common.api.QueryConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query data source: a root query and its tree of sub-queries, each run once per row of its parent.
 */
public class QueryReportDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private SubQuery rootQuery;

    public QueryReportDataObject() {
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
            return children != null && !children.isEmpty();
        }
    }
}
