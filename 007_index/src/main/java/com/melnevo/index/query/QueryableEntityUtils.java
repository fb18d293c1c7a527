package com.melnevo.index.query;

import com.melnevo.core.user.User;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendCollector;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Methods and logic for executing queries on arbitrary {@link IQueryableEntity} implementations. */
public class QueryableEntityUtils {

	/**
	 * Gets the trend of all specification items matching the given requirements query and their total/covered/passed
	 * links.
	 */
	public static PairList<Long, SpecItemTrendItem> getSpecItemTrend(
			IKeyedObjectIndex<?> historyIndex, String queryString, QueryContext queryContext)
			throws StorageException, BadRequestException {
		SpecItemTrendCollector trendCollector = new SpecItemTrendCollector("testReferences", "codeReferences");
		return getTrendWithErrorHandling(historyIndex, queryString, queryContext, trendCollector);
	}

	/**
	 * Gets the trend of the number of items matching the given query from the history.
	 */
	public static PairList<Long, Double> getIssueTrend(
			IKeyedObjectIndex<?> historyIndex, String queryString, QueryContext queryContext)
			throws StorageException, BadRequestException {
		CountBasedTrendCollector trendCollector = new CountBasedTrendCollector();
		return getTrendWithErrorHandling(historyIndex, queryString, queryContext, trendCollector);
	}

	private static <T> PairList<Long, T> getTrendWithErrorHandling(
			IKeyedObjectIndex<?> historyIndex, String queryString, QueryContext queryContext,
			ITrendCollector<T> trendCollector) throws StorageException {
		try {
			return QueryEngine.selectTrend(historyIndex, queryString, queryContext, trendCollector);
		} catch (QueryCompilationException | QueryParsingException e) {
			// Parse and compile errors come from user input, so they surface as a bad request;
			// StorageException passes through unchanged.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/***
	 * Obtains the {@link MelnevoIssueId} of all items from the {@link IIssueHistoryIndex} that match the given issue
	 * query.
	 */
	public static List<MelnevoIssueId> runIssueQuery(IIssueHistoryIndex<?> index,
													   String query, QueryContext queryContext)
			throws StorageException, QueryParsingException, QueryCompilationException {
		return CollectionUtils.map(QueryEngine.selectIds(index, query, queryContext), MelnevoIssueId::fromInternalId);
	}

	/**
	 * Performs a query on an {@link IKeyedObjectIndex} with empty handling.
	 * <p>
	 * If the query string is empty, the returned list contains the ids of all that index's objects. The result is
	 * sorted.
	 */
	public static List<String> performQueryWithEmptyHandling(
			String query, IKeyedObjectIndex<?> historyIndex, QueryContext queryContext)
			throws StorageException, QueryCompilationException, QueryParsingException {
		List<String> resultKeys;
		// An empty query selects every id in the index rather than being parsed; a null query
		// fails here with a NullPointerException.
		if (query.isEmpty()) {
			resultKeys = new ArrayList<>(historyIndex.getAllIds());
		} else {
			resultKeys = QueryEngine.selectIds(historyIndex, query, queryContext);
		}
		// Both branches are sorted so callers get a stable order no matter which path produced the
		// ids.
		return CollectionUtils.sort(resultKeys);
	}

	/**
	 * Query context to use in queries. Includes access to the storage systems (required for resolving {@link
	 * GroupFunction}s), the current user (required for resolving {@link CurrentUserFunction}s) and attributes like
	 * baseline.
	 */
	public record QueryContext(ProjectStorageSystem projectStorageSystem,
							   GlobalStorageSystem globalStorageSystem, User currentUser,
							   StoredQueryIndex queryIndex,
							   long startTime, long endTime,
							   boolean onlyQueryValidation) implements
			QueryEngine.IQueryContext {

		public QueryContext {
			// Copies for the lambda: the compact constructor reassigns endTime and startTime
			// below, so the parameters themselves are not effectively final and cannot be
			// captured.
			long finalEnd = endTime;
			long finalStart = startTime;
			// Only the end must be at least the start; equal values describe a single point in
			// time, as ofTimestamp produces.
			CCSMAssert.isTrue(endTime >= startTime,
					() -> String.format("Expected \"%s\" (%d) to greater or equal to \"%s\" (%d)",
							"endTime", finalEnd, "startTime", finalStart));
			// The end is capped at the current time, so a future end behaves like "now"; the start
			// is then clamped to that end so startTime <= endTime still holds. Example: start 500,
			// end 2000, now 1000 gives end 1000 and start 500; with start 1500 instead, start also
			// becomes 1000.
			endTime = Math.min(endTime, System.currentTimeMillis());
			startTime = Math.min(startTime, endTime);
		}

		/**
		 * Construct a query context composed of the given objects and the given timestamp. The name of the
		 * StoredQueryIndex is expected to match
		 * {@link com.melnevo.web.api.queries.types.StoredQuery#getQueryTypeId()}.
		 */
		public static QueryContext ofTimestamp(
				ProjectStorageSystem projectStorageSystem,
				GlobalStorageSystem globalStorageSystem, User currentUser,
				StoredQueryIndex.EStoredQueryType storedQueryType, long timestamp) throws StorageException {
			return ofTrend(
					projectStorageSystem, globalStorageSystem, currentUser,
					storedQueryType,
					timestamp, timestamp);
		}

		/**
		 * Construct a query context composed of the given objects. The range of timestamps are used to resolve
		 * trend{}. The name of the StoredQueryIndex is expected to match
		 * {@link com.melnevo.web.api.queries.types.StoredQuery#getQueryTypeId()}.
		 */
		public static QueryContext ofTrend(ProjectStorageSystem projectStorageSystem,
										   GlobalStorageSystem globalStorageSystem, User currentUser,
										   StoredQueryIndex.EStoredQueryType storedQueryType, long startTime,
										   long endTime) throws StorageException {
			return new QueryContext(projectStorageSystem,
					globalStorageSystem, currentUser, StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType),
					startTime, endTime, false);
		}

		public QueryContext onlyForQueryValidation() {
			// Already validation-only, so the same instance is returned instead of an equal copy.
			if (onlyQueryValidation) {
				return this;
			}
			return new QueryContext(projectStorageSystem, globalStorageSystem,
					currentUser, queryIndex, startTime, endTime, true);
		}

		/**
		 * Reopens the stored query index for the other type but keeps user, time range and
		 * validation flag.
		 */
		QueryContext withQueryType(StoredQueryIndex.EStoredQueryType storedQueryType) throws StorageException {
			return new QueryContext(projectStorageSystem, globalStorageSystem,
					currentUser, StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType), startTime, endTime,
					onlyQueryValidation);
		}

		/**
		 * Collapses the range to a single instant; the constructor still caps it at the current
		 * time.
		 */
		QueryContext withTimestamp(long timestamp) {
			return new QueryContext(projectStorageSystem, globalStorageSystem, currentUser,
					queryIndex, timestamp, timestamp, onlyQueryValidation);
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		@Override
		public List<IQueryPreprocessor> getPreprocessors() {
			// The order here is the order in which the preprocessors are added to the list.
			List<IQueryPreprocessor> preprocessors = new ArrayList<>();
			preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem, onlyQueryValidation));
			preprocessors.add(new CurrentUserPreprocessor(currentUser));
			preprocessors.add(new QueryReferencePreprocessor(queryIndex));
			preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
			// Issue query references are only expanded for spec-item queries; other query types
			// get just the four preprocessors above.
			if (queryIndex.getStoredQueryType() == StoredQueryIndex.EStoredQueryType.SPEC_ITEM) {
				preprocessors.add(new IssueQueryReferencePreprocessor(this));
			}
			return preprocessors;
		}
	}

}
