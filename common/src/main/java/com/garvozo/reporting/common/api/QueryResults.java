package com.garvozo.reporting.common.api;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.reporting.common.data.ReportAccessibleDataset;

import java.util.Map;
import java.util.TreeMap;

/**
 * The results of one query, as the report engine reads them: a list with one map per row, from column name to
 * value. The results of each sub-query (one per row of this query) appear in the row's map under the sub-query's
 * data key, so a template can nest tables.
 */
public class QueryResults extends ReportAccessibleDataset {

    private static final long serialVersionUID = 1L;

    private final QueryResults parent;
    private final int parentRow;
    private final TreeMap<String, QueryResults[]> nestedQueryResults = new TreeMap<>();

    public QueryResults(Dataset dataset) {
        this(dataset, null, -1);
    }

    /** Results of a sub-query run for row {@code parentRow} of {@code parent}. */
    public QueryResults(Dataset dataset, QueryResults parent, int parentRow) {
        super(dataset);
        this.parent = parent;
        this.parentRow = parentRow;
    }

    /** The query's own rows and columns, without the sub-query results. */
    public Dataset getCoreResults() {
        return getUnderlyingDataset();
    }

    /** Data key to the sub-query's results, one entry per row of this query. */
    public TreeMap<String, QueryResults[]> getNestedQueryResults() {
        return nestedQueryResults;
    }

    public void addNestedQueryResults(String key, QueryResults[] perParentRow) {
        nestedQueryResults.put(key, perParentRow);
    }

    /**
     * The value of a column in the given row, for binding {@code {column}} in sub-queries. A column this query
     * lacks is looked up in the parent's row this query ran for (and so on upwards); {@code ../column} starts at
     * the parent. Null if no query has the column.
     */
    public Object lookup(int row, String path) {
        if (path.startsWith("../")) {
            return parent == null ? null : parent.lookup(parentRow, path.substring(3));
        }
        Dataset dataset = getUnderlyingDataset();
        int col = dataset == null ? -1 : dataset.getColumnIndex(path);
        if (col >= 0 && row >= 0 && row < size()) {
            return dataset.getValueAt(row, col);
        }
        return parent == null ? null : parent.lookup(parentRow, path);
    }

    @Override
    public Map<String, Object> get(int row) {
        Map<String, Object> values = super.get(row);
        nestedQueryResults.forEach((key, perRow) -> values.put(key, perRow[row]));
        return values;
    }
}
