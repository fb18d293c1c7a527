/*
 * Produces a CSV of store-level performance statistics with one row per project index, aggregate
 * entry and named store. Each aggregate's per-store map of operation statistics is flattened into
 * a row. The row holds identifying columns, then totals summed over all operations, then five
 * values for every EStoreOperation in enum order. The two constant tables define the columns by
 * position, so header and rows stay aligned only while both keep the same length and order.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.collections.PairList;

/** Provides store specific performance metrics as CSV. */
@Path("api/debug/performance/store-details.csv")
public class PerformanceStoreService extends PerformanceDataDownloadServiceBase {

	/**
	 * These headings are matched by index with the retrievers below. The count of headings also
	 * sets how many zeros fill the columns of an absent operation.
	 */
	private static final String[] HEADING_TYPES_PER_OPERATION = {"Operations", "Time Ms", "Keys", "Key Bytes",
			"Value Bytes"};
	/**
	 * Same order as the headings: operations, duration in ms, keys, key bytes read, value bytes
	 * read.
	 */
	private static final List<ToLongFunction<? super StoreOperationStatistics>> STATISTIC_RETRIEVERS_MAPPINGS = Arrays.asList(
			StoreOperationStatistics::getNumberOfOperations, StoreOperationStatistics::getOperationDurationMs,
			StoreOperationStatistics::getKeysInOperation, StoreOperationStatistics::getKeyBytesRead,
			StoreOperationStatistics::getValueBytesRead);

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated store performance metrics", description = "Allows downloading the store performance aggregate data as CSV.", tags = "Debugging")
	public Response getStorePerformanceDetails() throws StorageException {
		Object entity = createCsvContent(openPerformanceIndexes());
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-store-details.csv");
	}

	/** Returns the aggregate data in CSV format. */
	private static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		StringBuilder builder = new StringBuilder();

		addCsvHeader(builder);

		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics = aggregate
						.getStorageOperationStatistics();
				// Aggregates without store statistics produce no row at all.
				if (storageOperationStatistics == null) {
					continue;
				}
				for (Map.Entry<String, Map<EStoreOperation, StoreOperationStatistics>> statisticEntry : storageOperationStatistics
						.entrySet()) {
					// The project column comes from the id the index is paired with.
					builder.append(performanceIndexes.getFirst(i)).append(";");
					builder.append(aggregate.getState()).append(";");
					builder.append(aggregate.getTrigger()).append(";");
					builder.append(aggregate.getExecutionCount()).append(";");
					builder.append(statisticEntry.getKey()).append(";");
					Map<EStoreOperation, StoreOperationStatistics> statsByOperation = statisticEntry.getValue();
					// The per-operation block is built first but appended after the totals. Both
					// steps only read statsByOperation, so the column order is totals first and
					// then per-operation values.
					StringBuilder statisticsPerOperation = addStatisticsPerOperation(statsByOperation);
					addSummaries(builder, statsByOperation);
					builder.append(statisticsPerOperation);
					builder.append("\n");
				}
			}
		}

		return builder.toString();
	}

	private static void addSummaries(StringBuilder builder,
			Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
			builder.append(getSum(statsByOperation, mapper)).append(";");
		}
	}

	private static StringBuilder addStatisticsPerOperation(Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		StringBuilder subBuilder = new StringBuilder();
		// Iterating every enum value rather than the map's keys gives each row the same column
		// set. Operations missing from the map are written as zeros.
		for (EStoreOperation operation : EStoreOperation.values()) {
			StoreOperationStatistics stats = statsByOperation.get(operation);

			if (stats != null) {
				for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
					subBuilder.append(mapper.applyAsLong(stats)).append(";");
				}
			} else {
				for (int h = 0; h < HEADING_TYPES_PER_OPERATION.length; h++) {
					subBuilder.append("0").append(";");
				}
			}
		}
		return subBuilder;
	}

	private static void addCsvHeader(StringBuilder builder) {
		// The layout is five identifying columns, five totals, then five columns per operation.
		// With two operations, for example, that makes 20 columns, named like "Keys (X)" via the
		// operation's toString.
		builder.append("Project;State;Trigger;Trigger Executions;Store;");
		for (String heading : HEADING_TYPES_PER_OPERATION) {
			builder.append("Total ").append(heading).append(";");
		}

		for (EStoreOperation operation : EStoreOperation.values()) {
			for (String heading : HEADING_TYPES_PER_OPERATION) {
				builder.append(heading).append(" (").append(operation).append(");");
			}
		}

		builder.append("\n");
	}

	private static long getSum(Map<EStoreOperation, StoreOperationStatistics> statsByOperation,
			ToLongFunction<? super StoreOperationStatistics> mapper) {
		// Sums over whichever operations are present, so an empty map yields 0. Three read
		// operations plus two write operations give a total of 5.
		return statsByOperation.values().stream().mapToLong(mapper).sum();
	}
}
