/*
 * Serves spec item queries against the project's history, either at an optional branch and
 * timestamp or at the current state. performSpecItemQuery resolves one history option and opens
 * the code reference index and the spec item aggregation at that point. It runs the query to get
 * IDs, loads those items, then filters and paginates them. Only the resulting page is enriched
 * with resolved user aliases, imported links and code references. The autocompletion, validation
 * and column endpoints reuse inherited QueryServiceBase helpers with the SPEC_ITEM query type.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;
import com.melnevo.service.requirements_tracing.references.ReferenceResolvedSpecItem;
import com.melnevo.service.requirements_tracing.references.SpecItemCodeReferenceResolver;
import com.melnevo.wia.SpecItem;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Provides HTTP endpoints to retrieve the size and list of spec items for a timestamp (or the current time).
 */
@Path("api/projects/{project}/spec-item-query")
public class SpecItemQueryService extends QueryServiceBase {

	@GET
	@Operation(summary = "Perform spec item query", description = "Retrieves the size and list of spec items for the " +
			"query.", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.", content = @Content(
					mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)))
	}, tags = "Specification Items")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<ReferenceResolvedSpecItem> performSpecItemQuery(
			@Parameter(description = "Spec item query", required = true, allowEmptyValue = true)
			@QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions parameters,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// One history option serves both indexes and the query timestamp below, so the matched IDs
		// and their enrichment all come from the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(unresolvedCommit);

		SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyAccessOption);

		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation =
				SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), historyAccessOption);

		// Without a timestamp the query runs at the current time. The result is a list of matching
		// IDs, not items.
		List<String> specItemIds = performQueryWithErrorHandling(query,
				specItemHistoryIndexAggregation, historyAccessOption.getTimestampOrNow(),
				StoredQueryIndex.EStoredQueryType.SPEC_ITEM,
				serviceInfo);

		List<SpecItem> specItems = new ArrayList<>();
		// IDs for which getById returns null are skipped, so specItems can be shorter than
		// specItemIds.
		for (String specItemId : specItemIds) {
			SpecItem specItem = specItemHistoryIndexAggregation.getById(specItemId);
			if (specItem != null) {
				specItems.add(specItem);
			}
		}

		// Filtering and pagination run after loading, because they need the item fields that the
		// aggregation's describer exposes. The reassignment keeps only the filtered page.
		specItems = IssueFilterUtils.applyFiltersAndPagination(specItems, parameters,
				specItemHistoryIndexAggregation.getDescriber());

		MelnevoUserAliasResolver userAliasResolver =
				new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()));

		// Enrichment runs only on the paginated items, so its lookups grow with the page size and
		// not with the full match count. getByIds is passed as a method reference so that linked
		// items are fetched from the same aggregation and the same point in history.
		List<ReferenceResolvedSpecItem> referenceResolvedSpecItems = ReferenceResolvedSpecItem.of(specItems,
				userAliasResolver.resolveIssues(specItems), userAliasResolver.resolveSpecItems(specItems),
				ImportedSpecItemLinksResolver.resolve(specItemHistoryIndexAggregation::getByIds, specItems),
				SpecItemCodeReferenceResolver.resolve(codeReferenceIndex, specItems));

		// The reported total is the number of IDs the query matched. It is counted before
		// unloadable items are dropped and before filtering and pagination, so it can exceed the
		// number of items returned.
		return IssueQueryResult.of(specItemIds.size(), referenceResolvedSpecItems, parameters.getNextStartIndex());
	}

	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion " +
			"suggestions for the given query", tags = "Specification Items")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getSpecItemQueryAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion suggestions for", required = true,
					allowEmptyValue = true) @QueryParam("token") String queryTerm,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {

		// The aggregation is built at the requested point in history. The extra map adds
		// candidates for the parameters of issue-query functions that appear inside a spec item
		// query.
		return getAutocompletionSuggestions(
				SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), resolve(unresolvedCommit)), queryTerm,
				StoredQueryIndex.EStoredQueryType.SPEC_ITEM, getAdditionalSuggestionsForSpecItemQueryFunctions());
	}

	/**
	 * Keys pair a token type with a parameter position. Position 0 of ISSUE_QUERY gets the names
	 * of stored issue queries, and position 1 gets the known issue column names. Each supplier is
	 * memoized, so its index is opened only when a suggestion is requested, and the result is
	 * reused.
	 */
	private Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> getAdditionalSuggestionsForSpecItemQueryFunctions() {
		SupplierWithException<List<String>, StorageException> issueQueryFunctionFirstParameterSuggestion =
				SupplierWithException.memoize(
						() -> StoredQueryIndex.openIndex(getProjectStorageSystem(),
								StoredQueryIndex.EStoredQueryType.ISSUE).getAllQueryNames());

		// The history option passed here is null, and this method receives no t parameter, so
		// these column suggestions do not follow the requested timestamp.
		SupplierWithException<List<String>, StorageException> issueQueryFunctionSecondParameterSuggestion =
				SupplierWithException.memoize(
						() -> openProjectIndex(IssueHistoryIndex.class, null).getKnownColumns().getFirstList());

		// Map.ofEntries returns an unmodifiable map and rejects duplicate keys, so each
		// token/position pair may appear only once.
		return Map.ofEntries(
				Map.entry(new Pair<>(EQueryTokenType.ISSUE_QUERY, 0), issueQueryFunctionFirstParameterSuggestion),
				Map.entry(new Pair<>(EQueryTokenType.ISSUE_QUERY, 1), issueQueryFunctionSecondParameterSuggestion));
	}

	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate spec item query", description = "Decided whether an spec item query is valid"
			, tags = "Specification Items")
	public boolean isSpecItemQueryValid(
			@Parameter(description = "Spec item query to validate", required = true,
					allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation takes no t parameter; it only checks the query against the SPEC_ITEM query
		// type.
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
	}

	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get available column names", description = "Returns the names of all columns that are " +
			"available for specification item entities", tags = "Issues")
	public Map<String, EKeyedObjectType> getKnownSpecItemColumns(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// Known columns at the requested point in history are returned as a map from column name
		// to its keyed object type.
		return SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), resolve(unresolvedCommit)).getKnownColumns()
				.toMap();
	}
}
