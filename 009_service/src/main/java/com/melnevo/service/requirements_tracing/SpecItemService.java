/*
 * Serves the spec-item REST endpoints under a project and reads spec items and their trace links
 * from project indexes at a requested point in history. Items from requirements-management
 * connectors are stored on a branch of their own. Single-item lookups therefore derive their
 * commit from the connector ID through getSpecItemCommit, while the count and list endpoints walk
 * every possible spec-item branch at the requested timestamp. The references endpoint runs a
 * stored query, gathers code references and test-execution references, fetches all matching test
 * results in one batch and re-keys them by test path. The verification endpoints run the same kind
 * of query or take one ID, then delegate to SpecItemVerificationRetriever.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemReferenceBase;
import com.melnevo.index.issue_reference.SpecItemReferenceElement;
import com.melnevo.index.issue_reference.SpecItemRelationReference;
import com.melnevo.index.issue_reference.SpecItemTestExecutionReference;
import com.melnevo.index.issue_reference.SpecItemVerificationRetriever;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Service layer for operations that work with spec items and their links.
 */
@Path("api/projects/{project}/spec-items")
public class SpecItemService extends QueryServiceBase {

	/**
	 * Returns only the branch name of the commit chosen by getSpecItemCommit. For a
	 * requirements-management connector this is that connector's own branch, whatever branch was
	 * passed in t; for any other connector it is the branch that t resolves to.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Specification Items", summary = "Get spec item branch", description = "Get the branch where the spec item with the provided id is analysed on", responses = {
			@ApiResponse(responseCode = "200", description = "Contains the spec item branch"), })
	@Path("{id}/branch")
	public String getBranchForSpecItem(
			@Parameter(description = "ID of the spec item to fetch the branch for", schema = @Schema(type = "string")) @PathParam("id") MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		return getSpecItemCommit(commit, specItemId.getConnectorId()).getBranchName();
	}

	/**
	 * Reads the item at the commit that belongs to its connector and responds 404 if the item is
	 * absent. Otherwise it returns the item together with its resolved user aliases and its
	 * imported links.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(tags = "Specification Items", summary = "Get spec item", description = "Gets the spec item identified by given ID", responses = {
			@io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Spec item with given ID does not exist") })
	@Path("{id}")
	public ImportedLinksAndTypeResolvedSpecItem getSpecItem(
			@Parameter(description = "ID of the spec item to fetch", schema = @Schema(type = "string")) @PathParam("id") MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitDescriptor specItemCommit = getSpecItemCommit(commit, specItemId.getConnectorId());

		// The same index instance is used for the item lookup and, through
		// specItemIndex::getIssues, for link resolution, so linked items are looked up in the same
		// branch snapshot as the item itself.
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readCommit(specItemCommit));

		SpecItem specItem = specItemIndex.getIssue(specItemId);
		// A missing item ends the request here with a NotFoundException, which JAX-RS turns into a
		// 404 response; nothing below runs for a null item.
		if (specItem == null) {
			throw new NotFoundException("The spec item with ID " + specItemId
					+ " has not been imported to Melnevo. Please check the connector configuration.");
		}
		// The resolver is built for each request from the global storage. It is used twice: once
		// for the generic issue fields and once for the spec-item-specific fields.
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));

		return new ImportedLinksAndTypeResolvedSpecItem(
				specItem,
				resolver.resolveIssue(specItem),
				resolver.resolveSpecItem(specItem),
				ImportedSpecItemLinksResolver
						.resolve(specItemIndex::getIssues,
								specItem));
	}

	/**
	 * For a requirements-management connector, only the timestamp of the request is kept and the
	 * branch is replaced by the connector's branch. For example, t = "main:T" gives
	 * CommitDescriptor(connectorBranch, T). Any other connector ID falls back to the normal
	 * resolution of t through resolve.
	 */
	private @NonNull CommitDescriptor getSpecItemCommit(UnresolvedCommitDescriptor commit, String connectorId)
			throws StorageException {
		CommitDescriptor specItemCommit;
		if (isRequirementsManagementConnectorId(connectorId)) {
			//read the commit on the branch where the item is displayed
			String specItemBranch = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId);
			specItemCommit = new CommitDescriptor(specItemBranch, commit.getTimestamp());
		} else {
			specItemCommit = resolve(commit);
		}
		return specItemCommit;
	}

	/**
	 * Returns the items found for the given IDs, with their user aliases resolved in one batch
	 * over all of them. IDs are looked up per connector, so the result lists items connector by
	 * connector rather than in the order of the request. An empty ID list opens no index and
	 * passes empty lists to UserResolvedSpecItem.of.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get spec item details", description = "Retrieves spec item details by their IDs.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("details")
	public List<@Nullable UserResolvedSpecItem> getSpecItemDetails(
			@QueryParam("spec-item-ids") @Parameter(array = @ArraySchema(schema = @Schema(type = "string"))) List<MelnevoIssueId> specItemIds,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		List<SpecItem> specItems = new ArrayList<>();
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// Grouping by connector means each connector's index is opened only once, at that
		// connector's commit, however many of its IDs were requested.
		Map<String, List<MelnevoIssueId>> idsByConnector = specItemIds.stream()
				.collect(Collectors.groupingBy(MelnevoIssueId::getConnectorId));

		for (var entry : idsByConnector.entrySet()) {
			String connectorId = entry.getKey();
			List<MelnevoIssueId> specItemIdsForConnector = entry.getValue();
			// Each group may read a different branch: the connector's own branch for
			// requirements-management connectors, or the resolved branch of t for all others.
			SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class,
					HistoryAccessOption.readCommit(getSpecItemCommit(commit, connectorId)));
			specItems.addAll(specItemIndex.getIssues(specItemIdsForConnector));
		}
		// Aliases are resolved only after every connector has been read, so the resolver runs once
		// over the combined list instead of once per connector.
		return UserResolvedSpecItem
				.of(specItems, resolver.resolveIssues(specItems), resolver.resolveSpecItems(specItems));
	}

	/**
	 * Sums the number of keys in the spec-item index on every possible spec-item branch at the
	 * resolved timestamp. For example, 40 keys on the main branch plus 12 on one connector branch
	 * gives 52. The sum does not remove keys that appear on more than one branch.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get spec item count", description = "Fetches the count of spec items for the given project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("count")
	public int getSpecItemCount(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		int specItemCount = 0;

		// The branch of t is resolved first, and getPossibleSpecItemCommits then adds the
		// connector branches, all at the timestamp of t.
		for (CommitDescriptor specItemCommit : getPossibleSpecItemCommits(resolve(commit),
				serviceInfo.getPrimaryPublicId(), getIndexLayer())) {
			SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readCommit(specItemCommit));
			specItemCount += specItemIndex.getAllKeys().size();
		}
		return specItemCount;
	}

	/**
	 * Collects every issue from every possible spec-item branch into one list, then filters, sorts
	 * and paginates that list in memory. The whole list is therefore built before pagination trims
	 * it.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get spec items", description = "Retrieves the available spec items filtered by given parameters.", operationId = "getSpecItemsByIdAndSorted")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<SpecItem> getSpecItemsByIdAndSorted(
			@BeanParam SortAndPaginationOptions parameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// This index is opened without a history option. It is used only for its describer, which
		// IssueFilterUtils needs to interpret the sort and filter fields.
		SpecItemHistoryIndex specItemHistoryIndex = openProjectIndex(SpecItemHistoryIndex.class, null);

		List<SpecItem> allSpecItems = new ArrayList<>();

		for (CommitDescriptor specItemCommit : getPossibleSpecItemCommits(resolve(commit),
				serviceInfo.getPrimaryPublicId(), getIndexLayer())) {
			SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readCommit(specItemCommit));
			//consider all possible spec item branches
			allSpecItems.addAll(specItemIndex.getAllIssues());
		}
		// Items from all branches are mixed before sorting, so the order of the result depends
		// only on the sort options and not on the branch an item came from.
		return IssueFilterUtils.applyFiltersAndPagination(
				allSpecItems,
				parameters,
				specItemHistoryIndex.getDescriber());
	}

	/**
	 * Since requirement management connectors create their items on their own branch we need to consider them in our
	 * resolution
	 */
	private static Set<CommitDescriptor> getPossibleSpecItemCommits(CommitDescriptor commit,
			PublicProjectId publicProjectId, IndexLayer indexLayer) throws StorageException {
		// Pairs each branch reported by SpecItemUtils with the timestamp of the given commit.
		// Collecting into a Set merges equal commits, and callers iterate them in no fixed order.
		return SpecItemUtils.getPossibleSpecItemBranches(commit.getBranchName(), publicProjectId, indexLayer).stream()
				.map(branch -> new CommitDescriptor(branch, commit.getTimestamp())).collect(Collectors.toSet());
	}

	/**
	 * Looks up the references by the internal ID of the item. A null result from the index is
	 * turned into an empty list, so callers never get null.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get spec item code references", description = "Retrieves all spec item code references for the given spec item ID. If there is no spec item code reference, it returns an empty list.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{id}/code-references")
	public List<SpecItemCodeReference> getSpecItemCodeReferences(
			@Parameter(description = "ID of the spec item to fetch", schema = @Schema(type = "string")) @PathParam("id") MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Unlike getSpecItem, this endpoint does not remap requirements-management connectors to
		// their branch; it reads the references at the history option derived directly from t.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		SpecItemCodeReferenceIndex specItemCodeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyOption);

		List<SpecItemCodeReference> specItemCodeReference = specItemCodeReferenceIndex
				.getSpecItemCodeReferences(specItemId.getInternalId());
		if (specItemCodeReference == null) {
			return Collections.emptyList();
		}
		return specItemCodeReference;
	}

	/**
	 * Works as a pipeline: query for IDs, then code references, then test-execution references,
	 * then test results built from both reference maps, and finally the items themselves in query
	 * order. getTestResultsByTestUniformPath needs both reference maps, so it must run after them.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get a mapping from spec items to code references and test executions", description = "Returns a spec item code and test result mapping for all spec items matching the given query. If the query is empty, all known spec items are considered.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("references")
	public SpecItemReferenceMapping getCodeReferencesAndTestExecutionMapping(
			@Parameter(description = "Spec item query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// One aggregation serves both the query and the later ID-to-item lookup, so both read the
		// same point in history.
		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation = SpecItemHistoryIndexAggregation.of(
				getProjectStorageSystem(), historyAccessOption);
		// The query returns internal IDs; the code-reference and test-reference indexes below are
		// keyed by the same strings.
		List<String> specItemIds = performQueryNowWithErrorHandling(query, specItemHistoryIndexAggregation,
				StoredQueryIndex.EStoredQueryType.SPEC_ITEM);

		Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItemId = getCodeReferencesBySpecItemId(
				historyAccessOption, specItemIds);
		Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem = getTestExecutionReferencesBySpecItem(
				specItemIds, historyAccessOption);
		// Test results are keyed by test implementation path for code references, and by execution
		// path for test-execution references.
		SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath = getTestResultsByTestUniformPath(
				historyAccessOption, codeReferencesBySpecItemId, testExecutionReferencesBySpecItem);

		// resolve the IDs to spec items, keeping their order
		List<SpecItem> specItems = CollectionUtils.mapWithException(specItemIds,
				specItemHistoryIndexAggregation::getById);

		// The mapping holds the items in the order the query produced them, next to the three
		// reference maps.
		return new SpecItemReferenceMapping(codeReferencesBySpecItemId, testExecutionReferencesBySpecItem, specItems,
				testResultsByTestUniformPath);
	}

	/**
	 * Gathers all spec item code references for the given spec item IDs.
	 */
	private Map<String, ArrayList<SpecItemCodeReference>> getCodeReferencesBySpecItemId(
			HistoryAccessOption historyAccessOption, List<String> specItemIds) throws StorageException {
		// Reads all code references of the queried IDs from one index in a single call instead of
		// one lookup per item.
		SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyAccessOption);
		return codeReferenceIndex.getSpecItemCodeReferencesBySpecItemIds(specItemIds);
	}

	/**
	 * Gathers test results exercising the given specification items' tests.
	 */
	private SetMap<String, PartitionAndTestExecutionResult> getTestResultsByTestUniformPath(
			HistoryAccessOption historyAccessOption,
			Map<String, ArrayList<SpecItemCodeReference>> referencesBySpecItemId,
			Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem)
			throws StorageException {

		// Flattens the code references of all items into their test implementation paths and drops
		// references that have none. The list keeps duplicates and their positions, because
		// mapTestExecutionResultsToImplementations reads executionPaths.get(i) for the i-th entry
		// here. The index result must therefore stay aligned with this list.
		List<String> testImplementationUniformPaths = referencesBySpecItemId.values().stream().flatMap(Collection::stream)
				.map(SpecItemCodeReference::getTestImplementationUniformPath).filter(Objects::nonNull)
				.collect(Collectors.toList());
		List<HashSet<String>> executionPaths = getExecutionPaths(testImplementationUniformPaths,
				historyAccessOption);

		// Uniform paths of test-execution references are already execution paths, so they need no
		// translation; the HashSet removes paths referenced by several items.
		HashSet<String> executionPathsFromTestExecutionReferences = testExecutionReferencesBySpecItem.values().stream()
				.flatMap(Collection::stream)
				.map(SpecItemReferenceBase::getUniformPath)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(HashSet::new));

		// the code reference and the testExecution reference paths should be resolved in one go
		List<HashSet<String>> allExecutionPaths = new ArrayList<>(executionPaths);
		// The reference paths are appended as one extra element of a copy. executionPaths keeps
		// exactly one entry per implementation path, and a single index call can still fetch
		// results for both kinds of path.
		allExecutionPaths.add(executionPathsFromTestExecutionReferences);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		// The returned results are keyed by execution path, and they are gathered from every
		// partition of the test execution index.
		SetMap<String, PartitionAndTestExecutionResult> testResults = testExecutionIndex
				.getTestExecutionsFromAllPartitions(allExecutionPaths);

		return mapTestExecutionResultsToImplementations(testImplementationUniformPaths, executionPaths,
				executionPathsFromTestExecutionReferences, testResults);
	}

	/**
	 * Gathers all spec item test references for the given spec item IDs.
	 */
	private Map<String, ArrayList<SpecItemTestExecutionReference>> getTestExecutionReferencesBySpecItem(
			List<String> specItemIds, HistoryAccessOption historyAccessOption) throws StorageException {

		SpecItemTestReferenceIndex specItemTestReferenceIndex = openProjectIndex(SpecItemTestReferenceIndex.class,
				historyAccessOption);

		// The map is keyed by spec-item ID, and each value is a set of partition and path pairs
		// for that item.
		Map<String, HashSet<PartitionAndPath>> specItemTestReferences = specItemTestReferenceIndex.getTestReferencesWithSpecItemIds(specItemIds);

		Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferences = new HashMap<>();

		// Keeps only the uniform path of each pair and drops its partition. Pairs from different
		// partitions with the same path therefore become duplicate references in the list.
		specItemTestReferences.forEach(
				(specItemId, partitionAndPaths) -> testExecutionReferences.put(specItemId, partitionAndPaths.stream()
						.map(PartitionAndPath::getUniformPath)
						.map(SpecItemTestExecutionReference::new)
						.collect(Collectors.toCollection(ArrayList::new))));

		return testExecutionReferences;
	}

	/**
	 * Delegates to retrieveSpecItemsAreVerifiedBy with the history option taken from t, for the
	 * single given ID; connector branches are not remapped here.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get the spec items that the given one is verifying", operationId = "getSpecItemVerifies")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{id}/verifies")
	public Set<SpecItemReferenceElement> getSpecItemVerifies(
			@Parameter(description = "ID of the verifying spec item", schema = @Schema(type = "string")) @PathParam("id") MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		var retriever = new SpecItemVerificationRetriever(getGlobalStorageSystem(), getProjectStorageSystem());
		return retriever.retrieveSpecItemsAreVerifiedBy(specItemId, determineHistoryOption(commit));
	}

	/**
	 * Delegates to retrieveSpecItemsAreVerifying for the single given ID, with the history option
	 * taken from t.
	 */
	@GET
	@Operation(tags = "Specification Items", summary = "Get the spec items that are verifying the given one (the given spec item is verified by...)", operationId = "getVerifiedBySpecItems")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{id}/verified-by")
	public Set<SpecItemReferenceElement> getVerifiedBySpecItems(
			@Parameter(description = "ID of the spec item to fetch", schema = @Schema(type = "string")) @PathParam("id") MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		var retriever = new SpecItemVerificationRetriever(getGlobalStorageSystem(), getProjectStorageSystem());
		return retriever.retrieveSpecItemsAreVerifying(specItemId, determineHistoryOption(commit));
	}

	/**
	 * Runs the spec-item query at the history option of t and passes all resulting IDs, together
	 * with the flag false, to retrieveSpecItemsAreVerifying in one call.
	 */
	@GET
	@Operation(
			tags = "Specification Items",
			summary = "Get the spec items that verify the queried items ",
			description = "Retrieves all 'verified-by' references from the queried spec items to the verifying ones.",
			operationId = "getSpecItemsVerifyingQueried"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("verify-queried-items")
	public List<SpecItemRelationReference> getSpecItemsVerifyingQueried(
			@Parameter(description = "Spec item query", required = true, allowEmptyValue = true)
			@QueryParam("query") String query,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The same history option is used for the query and for the retriever, so both read the
		// same point in history.
		var historyOption = determineHistoryOption(commit);
		List<MelnevoIssueId> specItemIds = getQueriedSpecItemIds(query, historyOption);

		var retriever = new SpecItemVerificationRetriever(getGlobalStorageSystem(), getProjectStorageSystem());
		return retriever.retrieveSpecItemsAreVerifying(specItemIds, historyOption, false);
	}

	/**
	 * Mirrors getSpecItemsVerifyingQueried but calls retrieveSpecItemsAreVerifiedBy, again with
	 * the flag false.
	 */
	@GET
	@Operation(
			tags = "Specification Items",
			summary = "Get the spec items that are verified by the queried items ",
			description = "Retrieves all 'verifies' references from the queried spec items to the verified ones.",
			operationId = "getSpecItemsVerifiedByQueried"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("verified-by-queried-items")
	public List<SpecItemRelationReference> getSpecItemsVerifiedByQueried(
			@Parameter(description = "Spec item query", required = true, allowEmptyValue = true)
			@QueryParam("query") String query,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		var historyOption = determineHistoryOption(commit);
		List<MelnevoIssueId> specItemIds = getQueriedSpecItemIds(query, historyOption);

		var retriever = new SpecItemVerificationRetriever(getGlobalStorageSystem(), getProjectStorageSystem());
		return retriever.retrieveSpecItemsAreVerifiedBy(specItemIds, historyOption, false);
	}

	/**
	 * Keeps the order of the query result. Stream.toList returns an unmodifiable list, so callers
	 * must not add to it.
	 */
	private List<MelnevoIssueId> getQueriedSpecItemIds(String query, HistoryAccessOption historyOption) throws StorageException {
		var aggregation = SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), historyOption);
		// The query yields internal IDs, which are converted to MelnevoIssueId so the
		// verification retriever can take them.
		return performQueryNowWithErrorHandling(query, aggregation, StoredQueryIndex.EStoredQueryType.SPEC_ITEM).stream()
				.map(MelnevoIssueId::fromInternalId).toList();
	}

	/**
	 * The test results were retrieved by querying the test execution index via the execution path, so every test
	 * execution result has its execution path. When generating the report, we are interested, however, in the
	 * relationship between the test and its test results. We can find the execution path for a test implementation
	 * uniform path via the {@link TestImplementationPathToExecutionPathIndex}. Using this index, we can model the
	 * relationship.
	 */
	private static @NonNull SetMap<String, PartitionAndTestExecutionResult> mapTestExecutionResultsToImplementations(
			List<String> testImplementationUniformPaths, List<HashSet<String>> executionPaths,
			HashSet<String> executionPathsFromTestExecutionReferences,
			SetMap<String, PartitionAndTestExecutionResult> testResults) {
		// For example, with implementation paths [A, B], execution paths [{e1, e2}, {e3}] and
		// results e1 -> {r1}, e2 -> {r2}, the results are A -> {r1, r2} and B -> results of e3.
		// When an implementation path occurs twice in the list, its results are merged under one
		// key.
		SetMap<String, PartitionAndTestExecutionResult> testUniformPathToResults = new SetMap<>();
		for (int i = 0; i < testImplementationUniformPaths.size(); i++) {
			String testImplementationUniformPath = testImplementationUniformPaths.get(i);

			HashSet<String> testExecutionPaths = executionPaths.get(i);
			// A null entry means no execution paths are known for that implementation path, so it
			// adds no results.
			if (testExecutionPaths != null) {
				for (String executionPath : testExecutionPaths) {
					// getCollectionOrEmpty lets execution paths without any stored result
					// contribute nothing instead of failing.
					testUniformPathToResults.addAll(testImplementationUniformPath,
							testResults.getCollectionOrEmpty(executionPath));
				}
			}
		}

		// Test-execution references have no separate implementation path, so their results are
		// stored under the execution path itself. If such a path equals an implementation path,
		// both sets of results share one key.
		executionPathsFromTestExecutionReferences
				.forEach(executionPath ->
						testUniformPathToResults
								.addAll(executionPath,
										testResults
												.getCollectionOrEmpty(executionPath)));

		return testUniformPathToResults;
	}

	/**
	 * Uses the {@link TestImplementationPathToExecutionPathIndex} to find all execution paths for the given test
	 * implementation paths.
	 */
	private List<HashSet<String>> getExecutionPaths(List<String> testImplementationUniformPaths,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The index is opened at the same history option as the test execution index, so the paths
		// and the results come from the same point in history.
		TestImplementationPathToExecutionPathIndex implementationPathToExecutionPathIndex = openProjectIndex(
				TestImplementationPathToExecutionPathIndex.class, historyAccessOption);
		return implementationPathToExecutionPathIndex.getExecutionPathsForImplementationPaths(
				testImplementationUniformPaths);
	}
}
