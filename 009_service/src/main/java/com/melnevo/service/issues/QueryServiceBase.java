package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.wia.MelnevoIssue;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for query services.
 */
public class QueryServiceBase extends ApiBase {

	/**
	 * Performs the given query on the given history index at the current time and
	 * handles parsing exceptions.
	 */
	protected List<String> performQueryNowWithErrorHandling(String query, IKeyedObjectIndex<?> historyIndex,
			EStoredQueryType queryType) throws StorageException {
		// The query is evaluated at the moment of the call, so two calls over an index that
		// changes in between can return different ids.
		return performQueryWithErrorHandling(query, historyIndex, System.currentTimeMillis(), queryType, serviceInfo);
	}

	/**
	 * Performs the given query on the given history index at the given timestamp
	 * and handles parsing exceptions.
	 */
	public static List<String> performQueryWithErrorHandling(String query, IKeyedObjectIndex<?> historyIndex,
			long timestamp, EStoredQueryType queryType, IStorageQueryContext serviceInfo) throws StorageException {
		// The lambda defers evaluation so that parsing and compilation errors thrown inside it are
		// turned into a bad request instead of escaping as checked exceptions.
		return performQueryErrorHandling(query, () -> {
			ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
			return QueryableEntityUtils.performQueryWithEmptyHandling(query, historyIndex,
					QueryContext.ofTimestamp(projectStorageSystem, serviceInfo.getGlobalStorageSystem(),
							serviceInfo.getUser(), queryType, timestamp));
		});
	}

	/**
	 * Evaluates the given query and handles any {@link QueryParsingException}s and
	 * {@link QueryCompilationException}s that occurred.
	 * 
	 * @throws BadRequestException
	 *             if there was a parsing or compilation error with the query
	 */
	public static <T> T performQueryErrorHandling(String query,
			IQueryFunction<T> queryFunction) throws StorageException {
		try {
			// Any other exception, including StorageException, passes through unchanged and is not
			// reported as a bad request.
			return queryFunction.performQuery();
		} catch (QueryParsingException e) {
			// The response body carries the message and the offending range so that a client can
			// highlight the faulty part of the query.
			throw new BadRequestException(
					Response.status(Status.BAD_REQUEST).entity(getFailureFromParsingException(e, query)).build());
		} catch (QueryCompilationException e) {
			throw new BadRequestException(
					Response.status(Status.BAD_REQUEST).entity(getFailureFromCompilationException(e, query)).build());
		}
	}

	/**
	 * Performs a Query for the given {@link IssueHistoryIndex}.
	 */
	protected @NonNull List<MelnevoIssue> performIssueQuery(String query, IssueHistoryIndex issueHistoryIndex)
			throws StorageException {
		// The raw cast is needed because the issue history index is passed where a keyed object
		// index of unknown element type is expected.
		List<String> issueIds = performQueryNowWithErrorHandling(query, (IKeyedObjectIndex) issueHistoryIndex,
				EStoredQueryType.ISSUE);
		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds,
				issueHistoryIndex::<MelnevoIssue> getById);
		// Ids whose lookup yields null are dropped, so the result can be shorter than the id list
		// but never contains null.
		return CollectionUtils.filter(issues, Objects::nonNull);
	}

	/** Checks whether the given query can be parsed. */
	protected final boolean validateQuery(String query, EStoredQueryType queryType) throws StorageException {
		try {
			// The context is marked for validation only; this method only parses the query and
			// never runs it against the index.
			QueryContext queryContext = QueryContext
					.ofTimestamp(getProjectStorageSystem(), getGlobalStorageSystem(), getUser(), queryType,
							System.currentTimeMillis())
					.onlyForQueryValidation();
			QueryParser.parse(query, queryContext.getPreprocessors());
		} catch (QueryParsingException e) {
			// Only parsing errors count as invalid; compilation errors are not checked here, so a
			// query that passes may still fail when run.
			return false;
		}

		return true;
	}

	/** Retrieves query autocompletion suggestions for the given index. */
	protected final AutocompletionResult getAutocompletionSuggestions(IKeyedObjectIndex<?> historyIndex,
			String queryTerm, EStoredQueryType queryType) throws StorageException {
		return getAutocompletionSuggestions(historyIndex, queryTerm, queryType, Collections.emptyMap());
	}

	/**
	 * Retrieves query autocompletion suggestions for the given index. The given sets
	 * of additional completions are added to the base completions.
	 */
	protected final AutocompletionResult getAutocompletionSuggestions(IKeyedObjectIndex<?> historyIndex,
			String queryTerm, EStoredQueryType queryType,
			Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> additionalSuggestionsForFunctionKeyword)
			throws StorageException {
		// These fixed suggestions offer currentUser() as the value for the assignee and author
		// fields.
		Map<String, List<String>> suggestions = new HashMap<>();
		suggestions.put("assignee", Collections.singletonList("currentUser()"));
		suggestions.put("author", Collections.singletonList("currentUser()"));

		// The argument is copied before it is changed, so the caller's map, which may be immutable
		// like the empty map from the overload, is never modified.
		additionalSuggestionsForFunctionKeyword = new HashMap<>(additionalSuggestionsForFunctionKeyword);
		// putIfAbsent lets a caller replace the default list of stored query names for the first
		// argument of the query keyword.
		additionalSuggestionsForFunctionKeyword.putIfAbsent(new Pair<>(EQueryTokenType.QUERY, 0),
				() -> StoredQueryIndex.openIndex(getProjectStorageSystem(), queryType).getAllQueryNames());

		// The last argument caps the suggestions at ten.
		return new IndexAutocompleter(historyIndex, suggestions, additionalSuggestionsForFunctionKeyword, 10)
				.getSuggestions(queryTerm);
	}

	/** Creates a {@link QueryParserFailure} from a {@link QueryParsingException}. */
	public static QueryParserFailure getFailureFromParsingException(QueryParsingException e, String queryString) {
		// Both positions stay null when the exception names no token, and the failure then carries
		// no range.
		Integer startPosition = null;
		Integer endPosition = null;
		if (e.getToken().isPresent()) {
			startPosition = e.getToken().get().getPosition();
			String text = e.getToken().get().getText();
			// The end is exclusive: a token at position 4 with text "abc" gives the range 4 to 7.
			endPosition = startPosition + text.length();
		}
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/** Creates a {@link QueryParserFailure} from a {@link QueryCompilationException}. */
	public static QueryParserFailure getFailureFromCompilationException(QueryCompilationException e,
			String queryString) {
		String text = e.getText();
		// TODO If the queried part appears multiple times, the start position will be
		// wrong
		int startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/** Describes a failure of parsing or compiling a query, with the affected range in the query. */
	public static record QueryParserFailure(
			@JsonProperty("message") String message,
			@JsonProperty("startPosition") @Nullable Integer startPosition,
			@JsonProperty("endPosition") @Nullable Integer endPosition,
			@JsonProperty("query") String query) {
	}

	/**
	 * Result of an issue query: the total result size, the returned issues and the
	 * start index of the next page.
	 */
	@ExportToTypeScript
	public static class IssueQueryResult<T> {

		/**
		 * The constants keep the field names and the creator parameters in step for serialization
		 * and deserialization.
		 */
		private static final String RESULT_SIZE_PROPERTY_NAME = "resultSize";
		private static final String ISSUES_PROPERTY_NAME = "issues";
		private static final String NEXT_START_INDEX_PROPERTY_NAME = "nextStartIndex";
		@JsonProperty(RESULT_SIZE_PROPERTY_NAME)
		private final int resultSize;

		@JsonProperty(ISSUES_PROPERTY_NAME)
		@JsonIgnoreProperties("description")
		private final @ExportAsType("UserResolvedMelnevoIssue[] | ReferenceResolvedSpecItem[]") List<T> issues;

		@JsonProperty(NEXT_START_INDEX_PROPERTY_NAME)
		private final int nextStartIndex;

		/** Creates a new result. */
		public static <T> IssueQueryResult<T> of(int resultSize, List<T> issues, int nextStartIndex) {
			return new IssueQueryResult<>(resultSize, issues, nextStartIndex);
		}

		/** Constructor. The given issues are copied. */
		@JsonCreator
		private IssueQueryResult(
			@JsonProperty(RESULT_SIZE_PROPERTY_NAME) int resultSize,
			@JsonProperty(ISSUES_PROPERTY_NAME) List<T> issues,
			@JsonProperty(NEXT_START_INDEX_PROPERTY_NAME) int nextStartIndex) {
			// Copying into a new list means later changes to the given list do not change this
			// result.
			this.issues = new ArrayList<>();
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			this.issues.addAll(issues);
		}

		public List<T> getIssues() {
			return this.issues;
		}
	}

	/**
	 * Returns false when no project configuration exists; otherwise true only if a connector with
	 * this id has a type that is a readable name of a requirements management tool.
	 */
	protected boolean isRequirementsManagementConnectorId(String connectorId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(serviceInfo.getPrimaryPublicId(),
				getIndexLayer());
		if (projectConfiguration == null) {
			return false;
		}

		return projectConfiguration.getConnectors().stream()
				.filter(connectorConfiguration -> connectorId.equals(connectorConfiguration.getIdentifier()))
				.anyMatch(connectorConfiguration -> ERequirementsManagementTool.getReadableNames()
						.contains(connectorConfiguration.getType()));
	}
}
