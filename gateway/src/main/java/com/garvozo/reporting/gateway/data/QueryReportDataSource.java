/*
 * Loads a tree of queries into the report's execution data. The root query runs once under a
 * shared lock and its results are stored under the root's data key. Each child query then runs
 * once per row of its parent's results through a transaction from its query source. Each row's
 * results are attached to that parent row, and the same is done for deeper children. A query whose
 * source type is not registered is logged and skipped, along with its whole subtree.
 */
package com.garvozo.reporting.gateway.data;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.api.QueryResults;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.gateway.api.GatewayDataSourceRegistry;
import com.garvozo.reporting.gateway.api.QuerySource;
import com.garvozo.reporting.gateway.api.ReportDataSource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class QueryReportDataSource implements ReportDataSource {

	/**
	 * Static, so it is shared by every instance of this class and serializes root queries across
	 * all of them.
	 */
	private final static Object synchLock = new Object();

	@Override
	public String getId() {
		return "com.ia.reporting.query-type";
	}

	@Override
	public void gatherData(ReportExecutionContext execContext,
			Serializable configObject, Map<String, Object> extraConfigs)
			throws Exception {

		QueryReportDataObject queryConfig = (QueryReportDataObject) configObject;
		QueryReportDataObject.SubQuery rootQuery = queryConfig.getRootQuery();
		String key = rootQuery.getDataKey();
		QueryConfig config = rootQuery.getQueryConfig();

		GatewayDataSourceRegistry registry = GatewayDataSourceRegistry
				.get(execContext.getContext());
		Optional<QuerySource> querySource = registry.findQuerySource(config
				.getQueryTypeId());

		// An empty key is only logged and the query still runs, so its results are stored under
		// that key.
		if (TypeUtilities.isNullOrEmpty(key)) {
			execContext.getLog().warnf(
					"Query datasource Data key invalid for configuration \"%s\"", config.toString());
		}
		
		if (!querySource.isPresent()) {
			execContext.getLog().warnf(
					"Query source type \"%s\" missing for data key \"%s\"",
					config.getQueryTypeId(), key);
		} else {
			long start = System.nanoTime();
			execContext.getLog().tracef("Starting \"%s\": %s", key, config);
			QueryResults results;
			
			// Only the root query is held under the lock; the subqueries below run outside it.
			synchronized (synchLock) { // we're just running a single query at a time
				Dataset dataset = querySource.get().query(execContext, config, extraConfigs);
				results = new QueryResults(dataset);
			}
			execContext.getLog().tracef(
					"Finished \"%s\": %,d ms, %,d rows.", key,
					TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
					results.size());

			// Subqueries run before the root results are stored, so the stored results already
			// carry all nested data.
			if (rootQuery.hasChildren()) {
				for (QueryReportDataObject.SubQuery subQuery : rootQuery
						.getChildren()) {
					runSubQuery(execContext, key, results, subQuery,
							extraConfigs);
				}
			}
			// Nothing is stored when the root's source type is missing, because this line is only
			// reached in the branch where the source exists.
			execContext.getExecutionData().put(key, results);
		}
	}

	private void runSubQuery(ReportExecutionContext execContext,
			String keyChain, QueryResults parentResults,
			QueryReportDataObject.SubQuery query,
			Map<String, Object> extraConfigs) throws Exception {

		// Builds a dotted path used only in log messages, e.g. root "orders" with child "items"
		// gives "orders.items", and a grandchild "notes" gives "orders.items.notes".
		String newKeyChain = keyChain + "." + query.getDataKey();
		GatewayDataSourceRegistry registry = GatewayDataSourceRegistry.get(execContext.getContext());

		String queryTypeId = query.getQueryConfig().getQueryTypeId();
		Optional<QuerySource> querySource = registry
				.findQuerySource(queryTypeId);

		if (!querySource.isPresent()) {
			execContext.getLog().warnf(
					"Query source type \"%s\" missing for data key \"%s\"",
					queryTypeId, newKeyChain);
		} else {
			int rows = parentResults.size();
			long start = System.nanoTime();	
			execContext.getLog().tracef("Starting [x%,d] \"%s\": %s", rows,
					newKeyChain, query.getQueryConfig());
	
			// One slot per parent row; it is attached to the parent under the child's own data key
			// before being filled, so slot r belongs to parent row r.
			QueryResults[] resultsArray = new QueryResults[rows];
			parentResults.addNestedQueryResults(query.getDataKey(),
					resultsArray);
			
			
			QuerySource.SubQueryTransaction tx = null;
			try {
				// The transaction is given the whole parent result set, and each tx.query(r) call
				// then produces the child dataset for parent row r.
				tx = querySource.get().begin(execContext,
						query.getQueryConfig(), extraConfigs,
						parentResults);
				int totalRows = 0;
				for (int r = 0; r < rows; r++) {
					Dataset dataset = tx.query(r);
					QueryResults results = new QueryResults(dataset, parentResults, r);
					resultsArray[r] = results;
					
					// The total counts rows over all parent rows and is only used in the trace
					// message.
					totalRows += results.size();
				}
				execContext.getLog().tracef("Finished [x%,d] \"%s\": %s. %,dms %,d rows.", rows,
						newKeyChain, query.getQueryConfig(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), totalRows);
			} finally {
				// finish() runs whether the loop completes or throws; an exception from finish()
				// itself is dropped.
				try {
					if (tx != null)
						tx.finish();
				} catch (Exception e) {

				}
			}
			if (query.hasChildren()) {
				for (QueryReportDataObject.SubQuery child : query.getChildren()) {
					// Grandchildren recurse once per parent row, using that row's own child
					// results as the new parent.
					for (int r = 0; r < rows; r++) {
						runSubQuery(execContext, newKeyChain, resultsArray[r],
								child, extraConfigs);
					}
	
				}
			}
		}
	}
}
