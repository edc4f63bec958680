package com.garvozo.reporting.gateway.api;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.api.QueryResults;

import java.util.Map;

/**
 * Maps query configuration to the underlying source from which
 * to retrieve {@link com.garvozo.ignition.common.Dataset datasets}.
 *
 * Custom query sources can be registered using
 * {@link com.garvozo.reporting.gateway.api.GatewayDataSourceRegistry#register(QuerySource)}.
 *
 */
public interface QuerySource<T extends QueryConfig> {

    /**
     * The id under which this query source is registered and looked up.
     */
    String getId();

    /**
     * Executes a query, returning a {@link Dataset} as the result
     * of the query.
     */
    Dataset query(ReportExecutionContext context, T config, Map<String,Object> parameters) throws Exception;

    /**
     * Allows the use of the QuerySource as a transaction.
     * If calling this method successfully returns a transaction, the returned transaction object
     * MUST be properly "finished".
     *
     * @param context              the report execution context
     * @param config               the query configuration
     * @param injectedDependencies a Map of params to their given values
     * @param queryResultsBuilder  the parent query's results
     * @return A SubQueryTransaction object for running "sub" queries (which have access to the parent query's QueryResults),
     *         and making notes on a transaction that will ultimately need to be finished.
     * @throws Exception Whatever happened
     */
    SubQueryTransaction begin(ReportExecutionContext context, T config, Map<String, Object> injectedDependencies, QueryResults queryResultsBuilder) throws Exception;


    /**
     * Encapsulates the ability to run multiple inner queries as a transaction, pulling representative sub-dependency values from the
     * parent QueryResults.
     */
    interface SubQueryTransaction {

        /**
         * @param index query index
         * @return the dataset response
         */
        Dataset query(int index) throws Exception;

        /**
         * Must be called at the end of processing to finish the transaction and release
         * any resources it holds.
         */
        void finish() throws Exception;
    }
}
