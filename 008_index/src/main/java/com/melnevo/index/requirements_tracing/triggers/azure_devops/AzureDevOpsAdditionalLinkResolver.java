package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Derives extra spec item updates from Azure DevOps link changes, so that an added or removed link
 * shows as an update on both linked items even when the items themselves were not reported as
 * changed.
 */
class AzureDevOpsAdditionalLinkResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches the last '-' and what follows it, e.g. "System.LinkTypes.Hierarchy-Reverse" becomes
	 * "System.LinkTypes.Hierarchy"; a role with no '-' stays unchanged.
	 */
	private static final Pattern LINK_ROLE_SUFFIX_PATTERN = Pattern.compile("-[^-]+$");

	private final IWorkItemRestClient workItemRestClient;
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy;
	private final String connectorId;
	private final Map<String, String> includedWorkItemLinkRoles;
	private final SupplierWithException<Map<String, String>, BugTrackerException> oppositeWorkItemLinkRoles;
	private final Set<String> projects;

	public AzureDevOpsAdditionalLinkResolver(IWorkItemRestClient workItemRestClient,
			IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
			String connectorId, Collection<String> projects, PairList<String, String> includedWorkItemLinkRoles) {
		this.workItemRestClient = workItemRestClient;
		this.changeRetrieverStrategy = changeRetrieverStrategy;
		this.connectorId = connectorId;
		this.projects = new HashSet<>(projects);
		// Keys are the internal role names (pair second) and values are the readable names (pair
		// first); a duplicate internal role makes toMap throw.
		this.includedWorkItemLinkRoles = includedWorkItemLinkRoles.stream()
				.collect(Collectors.toMap(ImmutablePair::getSecond, ImmutablePair::getFirst));
		// Memoized so the relation types are fetched from the server at most once, and only when a
		// link update actually needs an opposite role.
		this.oppositeWorkItemLinkRoles = SupplierWithException.memoize(() -> buildOppositeLinkRolesMapping(workItemRestClient));
	}

	/**
	 * Builds a mapping from each link role to the link role that is inverse to it. The
	 * result is a mapping from any identifier of a {@link IWorkItemRestClient.GetWorkItemRelationTypesResponse.WorkItemRelationType}
	 * to the identifier of its inverse, for every relation type that has an inverse (as
	 * determined by the direction suffix of its reference name).
	 */
	private static Map<String, String> buildOppositeLinkRolesMapping(IWorkItemRestClient workItemRestClient) throws BugTrackerException {
		Map<String, String> result = new HashMap<>();
		Map<String, List<String>> rolesWithoutDirection =
				getWorkItemRelationTypes(workItemRestClient)
						.collect(Collectors.groupingBy(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection));

		for (Map.Entry<String, List<String>> entry : rolesWithoutDirection.entrySet()) {
			String undirectedRole = entry.getKey();
			List<String> directedRoles = entry.getValue();
			result.putAll(buildOppositeLinkRoleMapping(undirectedRole, directedRoles));
		}

		return result;
	}

	/**
	 * One role per undirected name counts as symmetric and maps to itself; two roles map to each
	 * other; three or more are rejected because their pairing would be ambiguous.
	 */
	private static Map<String, String> buildOppositeLinkRoleMapping(String undirectedRole,
																	List<String> directedRoles) {
		return switch (directedRoles.size()) {
			case 1 -> {
				String directedRole = directedRoles.get(0);
				if (undirectedRole.equals(directedRole)) {
					yield Map.of(undirectedRole, undirectedRole);
				} else {
					// I don't think this could happen. But if it does, it's weird, but also
					// only warrants a warning.
					LOGGER.warn("Link role {} has no opposite, but is marked as directed?", directedRole);
					yield Collections.emptyMap();
				}
			}
			case 2 -> Map.<String, String>ofEntries(
					Map.entry(directedRoles.get(0), directedRoles.get(1)),
					Map.entry(directedRoles.get(1), directedRoles.get(0))
			);
			// This aborts the whole mapping build, so one unusual relation type set on the server
			// stops all opposite-role lookups.
			default ->
				throw new IllegalStateException("Got multiple directed roles %s that mapped to the same undirected role %s"
						.formatted(directedRoles, undirectedRole));

		};
	}

	private static Stream<String> getWorkItemRelationTypes(IWorkItemRestClient workItemRestClient) throws BugTrackerException {
		try {
			return workItemRestClient.getWorkItemRelationTypes().getRelations().stream()
					.map(IWorkItemRestClient.GetWorkItemRelationTypesResponse.WorkItemRelationType::getReferenceName);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve work item relation types", e);
		}
	}

	/**
	 * Extends the given list of work item updates with additional updates which result
	 * from link updates of the included work item link roles.
	 *
	 * @param lastScanTimestamp Link updates which precede this timestamp are ignored.
	 * @param issueUpdates      The original list of work item updates from the repository.
	 * @return The given list of {@code updates}, extended by any additional "synthesized" updates derived from link updates.
	 */
	public PairList<SpecItem, String> withAdditionalUpdatedItems(long lastScanTimestamp,
																 PairList<SpecItem, String> issueUpdates) throws BugTrackerException, StorageException {
		// With no included roles no link update could change an item, so the server calls are
		// skipped.
		if (includedWorkItemLinkRoles.isEmpty()) {
			return issueUpdates;
		}

		// Items are grouped per external id and ordered by update time, so each link change can
		// find the item state that applied when it happened.
		var specItemsByExternalIdAndUpdateTimestamp = groupSpecItemsByExternalIdAndUpdateTimestamp(issueUpdates);
		for (IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate : getLinkUpdates(lastScanTimestamp)) {
			for (var additionalUpdate : extractAdditionalUpdates(specItemsByExternalIdAndUpdateTimestamp, linkUpdate)) {
				// A synthesized update with the same timestamp as an existing one replaces it in
				// the map.
				specItemsByExternalIdAndUpdateTimestamp
						.computeIfAbsent(additionalUpdate.getFirst().getId().getExternalId(),
								ignored -> new TreeMap<>())
						.put(additionalUpdate.getFirst().getUpdated(), additionalUpdate);
			}
		}

		// The result is ordered by timestamp within each item, but the order across items follows
		// the hash map.
		return specItemsByExternalIdAndUpdateTimestamp.values().stream()
				.map(SortedMap::values)
				.flatMap(Collection::stream)
				.collect(PairList.toPairList());
	}

	private static Map<String, NavigableMap<Long, Pair<SpecItem, String>>> groupSpecItemsByExternalIdAndUpdateTimestamp(
			PairList<SpecItem, String> issueUpdates) {
		// Two updates of one item with the same timestamp make throwingMerger fail.
		return issueUpdates.stream()
				.collect(Collectors.groupingBy(pair -> pair.getFirst().getId().getExternalId(),
						Collectors.toMap(pair -> pair.getFirst().getUpdated(), Function.identity(),
								CollectionUtils.throwingMerger(pair -> pair.getFirst().getUpdated()), TreeMap::new)));
	}

	private PairList<SpecItem, String> extractAdditionalUpdates(
			Map<String, NavigableMap<Long, Pair<SpecItem, String>>> specItemsByExternalIdAndUpdateTimestamp,
			IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate) throws StorageException, BugTrackerException {
		long timestamp = linkUpdate.getAttributes().getChangedDate().toInstant().toEpochMilli();
		int sourceItemId = linkUpdate.getAttributes().getSourceItemId();
		int targetItemId = linkUpdate.getAttributes().getTargetItemId();
		boolean relationWasAdded = linkUpdate.getAttributes().isActive();
		String linkType = linkUpdate.getAttributes().getLinkType();
		String changedBy = linkUpdate.getAttributes().getChangedBy().toString();

		SpecItem lastKnownSourceItem = getLastKnownItem(sourceItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp)
				.orElse(null);
		SpecItem lastKnownTargetItem = getLastKnownItem(targetItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp)
				.orElse(null);

		PairList<SpecItem, String> result = new PairList<>(2);
		// The source item gains the link under the link type as given; the target item gains the
		// reverse link under the opposite role.
		calculateAdditionalUpdate(lastKnownSourceItem, targetItemId, linkType, timestamp, relationWasAdded)
				.ifPresent(item -> result.add(item, changedBy));
		// If the link type has no known opposite, get returns null, so the target side is skipped.
		calculateAdditionalUpdate(lastKnownTargetItem, sourceItemId, oppositeWorkItemLinkRoles.get().get(linkType), timestamp, relationWasAdded)
				.ifPresent(item -> result.add(item, changedBy));
		return result;
	}

	private Optional<SpecItem> calculateAdditionalUpdate(@Nullable SpecItem lastKnownSourceItem, int targetItemId,
														 @Nullable String linkType, long timestamp, boolean relationWasAdded) {
		if (updateItemRelations(lastKnownSourceItem, targetItemId, linkType, relationWasAdded)) {
			// The item is already a copy or a fresh item, so changing its timestamp leaves the
			// earlier entry in the map as it was.
			lastKnownSourceItem.setUpdated(timestamp);
			return Optional.of(lastKnownSourceItem);
		}
		return Optional.empty();
	}

	private boolean updateItemRelations(@Nullable SpecItem item, int targetItemId, @Nullable String internalLinkType,
										boolean relationWasAdded) {
		if (item == null || internalLinkType == null) {
			return false;
		}

		// Link types that are not configured are ignored even though the server filter only uses
		// the undirected name, because both directions come back.
		String humanReadableLinkType = includedWorkItemLinkRoles.get(internalLinkType);
		if (humanReadableLinkType == null) {
			return false;
		}

		MelnevoIssueId otherElementId = new MelnevoIssueId(connectorId, String.valueOf(targetItemId));
		// The built-in child-to-parent link type determines the parent of the item
		if ("System.LinkTypes.Hierarchy-Reverse".equals(internalLinkType)) {
			return updateParentId(item, relationWasAdded, otherElementId);
		}
		List<MelnevoIssueId> linkedItems = item.getLinkedSpecItems(humanReadableLinkType);
		// Nothing changes if the link is already in the wanted state, so repeated or out-of-order
		// events give no extra update.
		if (linkedItems.contains(otherElementId) == relationWasAdded) {
			return false;
		}
		if (relationWasAdded) {
			return linkedItems.add(otherElementId);
		} else {
			return linkedItems.remove(otherElementId);
		}
	}

	/**
	 * Updates the parentId of the given {@code item} according to an added or removed
	 * parent relation to the given {@code otherElementId}.
	 *
	 * @param relationWasAdded {@code true} if the parent <b>was added</b> to {@code item}
	 *                         <br>
	 *                         {@code false} if the parent <b>was removed</b> from
	 *                         {@code item}.
	 * @return whether the parentId of {@code item} was changed.
	 */
	private static boolean updateParentId(SpecItem item, boolean relationWasAdded, MelnevoIssueId otherElementId) {
		Optional<MelnevoIssueId> existingParentId = item.getParentId();
		if (relationWasAdded) {
			// A new parent replaces any earlier parent instead of being added beside it.
			if (existingParentId.isEmpty() || !existingParentId.get().equals(otherElementId)) {
				item.setParentId(otherElementId);
				return true;
			}
		} else if (existingParentId.isPresent() && existingParentId.get().equals(otherElementId)) {
			item.setParentId(null);
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the last known {@link SpecItem} with the given {@code itemId} as of the
	 * given {@code timestamp}.
	 *
	 * <p>
	 * The last known item is a copy of the item with that {@code itemId} contained in the
	 * given {@code specItemsByExternalIdAndUpdateTimestamp} whose
	 * {@link SpecItem#getUpdated() updated} timestamp is the highest timestamp
	 * {@code <= timestamp}. Or if no such item is contained in the given
	 * {@code specItemsByExternalIdAndUpdateTimestamp}, the last item with that
	 * {@code itemId} known to the change retriever strategy is returned, if any.
	 * </p>
	 *
	 * <p>
	 * External ids in {@code specItemsByExternalIdAndUpdateTimestamp} are given as Strings,
	 * but the external id of the item looked for is given as integer.
	 * </p>
	 */
	private Optional<SpecItem> getLastKnownItem(int itemId, long timestamp,
												Map<String, NavigableMap<Long, Pair<SpecItem, String>>> specItemsByExternalIdAndUpdateTimestamp)
			throws StorageException {
		// floorEntry picks the latest update at or before the link change; updates made later do
		// not yet include this link.
		Map.Entry<Long, Pair<SpecItem, String>> latestEntry =
				specItemsByExternalIdAndUpdateTimestamp.getOrDefault(String.valueOf(itemId), Collections.emptyNavigableMap())
						.floorEntry(timestamp);
		if (latestEntry != null) {
			// The item is copied so that changing it does not alter the update that was already
			// recorded.
			return Optional.of(latestEntry.getValue().getFirst().copy());
		}
		return changeRetrieverStrategy.getLastItem(new MelnevoIssueId(connectorId, String.valueOf(itemId)));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdates(long lastScanTimestamp)
			throws BugTrackerException {
		try {
			// A null value sets no filter on work item types.
			String workItemTypes = null;
			// The server filters by undirected link type, so "X-Forward" and "X-Reverse" are both
			// sent as "X".
			String linkTypesString = String.join(",", getIncludedLinkTypesWithoutDirection());
			Instant lastScan = Instant.ofEpochMilli(lastScanTimestamp);
			// An empty project set means the query is made once across all projects instead of
			// once per project.
			if (projects.isEmpty()) {
				return getLinkUpdatesForAllProjects(linkTypesString, workItemTypes, lastScan);
			}
			List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> result = new ArrayList<>();
			for (String project : projects) {
				result.addAll(getLinkUpdatesForProject(project, linkTypesString, workItemTypes, lastScan));
			}
			return result;
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the work item link updates from the repository failed", e);
		}
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForProject(String project, String linkTypes,
																												 String workItemTypes, Instant lastScan)
			throws ServiceCallException {
		return getWorkItemLinkUpdates(
				() -> workItemRestClient.getWorkItemLinkUpdatesForProject(project, linkTypes, workItemTypes, lastScan, null),
				token -> workItemRestClient.getWorkItemLinkUpdatesForProject(project, linkTypes, workItemTypes, lastScan, token));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForAllProjects(String linkTypes,
																													  String workItemTypes,
																													  Instant lastScan)
			throws ServiceCallException {
		return getWorkItemLinkUpdates(
				() -> workItemRestClient.getWorkItemLinkUpdates(linkTypes, workItemTypes, lastScan, null),
				token -> workItemRestClient.getWorkItemLinkUpdates(linkTypes, workItemTypes, lastScan, token));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getWorkItemLinkUpdates(
			SupplierWithException<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse, ServiceCallException> initialCallProvider,
			FunctionWithException<String, IWorkItemRestClient.GetWorkItemLinkUpdatesResponse, ServiceCallException> continuationCallProvider)
			throws ServiceCallException {
		IWorkItemRestClient.GetWorkItemLinkUpdatesResponse response = initialCallProvider.get();
		List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> linkUpdates = new ArrayList<>(response.getLinkUpdates());
		// The server returns batches, and each continuation token fetches the next batch until the
		// one flagged last.
		while (!response.isLastBatch()) {
			response = continuationCallProvider.apply(response.getContinuationToken());
			linkUpdates.addAll(response.getLinkUpdates());
		}
		return linkUpdates;
	}

	private List<String> getIncludedLinkTypesWithoutDirection() {
		return includedWorkItemLinkRoles.keySet().stream()
				.map(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection)
				.distinct()
				.toList();
	}

	/**
	 * Calculates a link role "without direction", i.e. the role with its direction
	 * suffix (the part starting at the last '-') removed.
	 */
	private static String calculateLinkRoleWithoutDirection(String role) {
		return StringUtils.replaceAll(role, LINK_ROLE_SUFFIX_PATTERN, "");
	}
}
