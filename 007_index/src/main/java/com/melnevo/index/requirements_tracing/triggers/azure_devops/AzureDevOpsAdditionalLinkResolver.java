package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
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

/**
 * Added or removed links in Azure DevOps mean that the items on the source or the target side of the link need to be
 * updated. This class calculates these additional updates. It downloads the link updates since the last scan and, for
 * each link update, adds an update to the source and target item if their last known version does not yet reflect the
 * link change.
 */
/* package */ class AzureDevOpsAdditionalLinkResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IWorkItemRestClient workItemRestClient;
	private final SpecItemIndex previousSpecItemIndex;
	private final String connectorId;
	private final Map<String, String> includedWorkItemLinkRoles;
	private final SupplierWithException<Map<String, String>, BugTrackerException> oppositeWorkItemLinkRoles;
	private final Set<String> projects;

	public AzureDevOpsAdditionalLinkResolver(
			IWorkItemRestClient workItemRestClient,
			SpecItemIndex previousSpecItemIndex,
			String connectorId,
			Collection<String> projects,
			PairList<String, String> includedWorkItemLinkRoles
	) {
		this.workItemRestClient = workItemRestClient;
		this.previousSpecItemIndex = previousSpecItemIndex;
		this.connectorId = connectorId;
		// An empty project set means link updates are fetched for all projects; see
		// getLinkUpdates.
		this.projects = new HashSet<>(projects);
		// The map is keyed by internal link type and maps to the readable role. A duplicate
		// internal type makes toMap throw.
		this.includedWorkItemLinkRoles = includedWorkItemLinkRoles.stream()
				.collect(Collectors.toMap(ImmutablePair::getSecond, ImmutablePair::getFirst));
		// calculated lazily on first use
		this.oppositeWorkItemLinkRoles = SupplierWithException.memoize(
				() -> AzureDevOpsAdditionalLinkResolver.buildOppositeLinkRolesMapping(workItemRestClient));
	}

	/**
	 * This maps each directed relation name to its opposite, e.g. "X-Forward" to "X-Reverse" and
	 * back. Undirected names map to themselves. It costs one REST call and runs at most once
	 * because of the memoizing supplier.
	 */
	private static Map<String, String> buildOppositeLinkRolesMapping(IWorkItemRestClient workItemRestClient)
			throws BugTrackerException {
		Map<String, String> result = new HashMap<>();

		Map<String, List<String>> rolesWithoutDirection =
				getWorkItemRelationTypes(workItemRestClient).collect(
						Collectors.groupingBy(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection)
				);

		for (Map.Entry<String, List<String>> entry : rolesWithoutDirection.entrySet()) {
			String undirectedRole = entry.getKey();
			List<String> directedRoles = entry.getValue();
			result.putAll(AzureDevOpsAdditionalLinkResolver.buildOppositeLinkRoleMapping(undirectedRole, directedRoles));
		}

		return result;
	}

	private static Map<String, String> buildOppositeLinkRoleMapping(String undirectedRole, List<String> directedRoles) {
		switch (directedRoles.size()) {
			case 1 -> {
				String directedRole = directedRoles.get(0);
				if (undirectedRole.equals(directedRole)) {
					// non-directed link roles map to themselves
					return Map.of(undirectedRole, undirectedRole);
				} else {
					LOGGER.warn("Link role {} has no opposite, but is marked as directed?", directedRole);
					return Collections.emptyMap();
				}
			}
			case 2 -> {
				// the two directed roles are each other's opposite
				return Map.ofEntries(
						Map.entry(directedRoles.get(0), directedRoles.get(1)),
						Map.entry(directedRoles.get(1), directedRoles.get(0))
				);
			}
			// More than two directed names with one undirected root cannot be paired, so they are
			// rejected.
			default -> throw new IllegalStateException(
					"Got multiple directed roles %s that mapped to the same undirected role %s".formatted(directedRoles,
							undirectedRole));
		}
	}

	private static Stream<String> getWorkItemRelationTypes(IWorkItemRestClient workItemRestClient)
			throws BugTrackerException {
		IWorkItemRestClient.GetWorkItemRelationTypesResponse workItemRelationTypesResponse;

		try {
			workItemRelationTypesResponse = workItemRestClient.getWorkItemRelationTypes();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve work item relation types", e);
		}
		return workItemRelationTypesResponse.getRelations().stream()
				.map(IWorkItemRestClient.GetWorkItemRelationTypesResponse.WorkItemRelationType::getReferenceName);
	}

	/**
	 * Returns a new list containing the given {@code issueUpdates} plus additional updates if link updates were
	 * found.
	 */
	public PairList<SpecItem, String> withAdditionalUpdatedItems(long lastScanTimestamp,
			PairList<SpecItem, String> issueUpdates)
			throws BugTrackerException, StorageException {
		// without included link roles, no link update can change an item
		if (includedWorkItemLinkRoles.isEmpty()) {
			return issueUpdates;
		}

		// This holds one timestamp-sorted map per external id. Two updates of the same item with
		// the same timestamp make the grouping throw.
		Map<String, NavigableMap<Long, Pair<SpecItem, String>>> specItemsByExternalIdAndUpdateTimestamp =
				groupSpecItemsByExternalIdAndUpdateTimestamp(issueUpdates);

		// Link updates are applied in the order they are returned. Each generated update goes back
		// into the map, so later link updates for the same item find it through floorEntry and
		// build on it.
		for (IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate :
				getLinkUpdates(lastScanTimestamp)) {
			for (Pair<SpecItem, String> additionalUpdate : extractAdditionalUpdates(specItemsByExternalIdAndUpdateTimestamp,
					linkUpdate)) {
				// An update with the same timestamp as an existing entry for that item replaces
				// that entry.
				specItemsByExternalIdAndUpdateTimestamp.computeIfAbsent(
								additionalUpdate.getFirst().getId().getExternalId(),
								ignored -> new TreeMap<>())
						.put(additionalUpdate.getFirst().getUpdated(), additionalUpdate);
			}
		}

		// Within each item the updates are ordered by timestamp. The order across items is not
		// fixed, because it follows the grouping map.
		return specItemsByExternalIdAndUpdateTimestamp.values().stream()
				.map(SortedMap::values)
				.flatMap(Collection::stream)
				.collect(PairList.toPairList());
	}

	/**
	 * Returns the given {@link Pair}s of {@link SpecItem} and author, grouped by work item id and then mapped by update
	 * timestamp.
	 */
	private static Map<String, NavigableMap<Long, Pair<SpecItem, String>>> groupSpecItemsByExternalIdAndUpdateTimestamp(
			PairList<SpecItem, String> issueUpdates) {
		return issueUpdates.stream()
				.collect(Collectors.groupingBy(
						pair -> pair.getFirst().getId().getExternalId(),
						Collectors.toMap(
								pair -> pair.getFirst().getUpdated(),
								Function.identity(),
								CollectionUtils.throwingMerger(pair -> pair.getFirst().getUpdated()),
								TreeMap::new
						)
				));
	}

	/**
	 * Returns the updated source and target items, each with the author of the change, that result from the given
	 * link update.
	 */
	private PairList<SpecItem, String> extractAdditionalUpdates(
			Map<String, NavigableMap<Long, Pair<SpecItem, String>>> specItemsByExternalIdAndUpdateTimestamp,
			IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate)
			throws StorageException, BugTrackerException {
		// The link change time doubles as the update time of both generated items.
		long timestamp = linkUpdate.getAttributes().getChangedDate().toInstant().toEpochMilli();

		// the link has a direction, but the link role does only express the direction in one way (other way is inverted)
		int sourceItemId = linkUpdate.getAttributes().getSourceItemId();
		int targetItemId = linkUpdate.getAttributes().getTargetItemId();
		boolean relationWasAdded = linkUpdate.getAttributes().isActive();
		String linkType = linkUpdate.getAttributes().getLinkType();
		String changedBy = linkUpdate.getAttributes().getChangedBy().toString();
		// This is the item's version at or before the link change, so a later edit of the item
		// does not absorb a link change that came earlier.
		SpecItem lastKnownSourceItem = getLastKnownItem(sourceItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp);
		SpecItem lastKnownTargetItem = getLastKnownItem(targetItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp);

		PairList<SpecItem, String> result = new PairList<>(2);
		calculateAdditionalUpdate(lastKnownSourceItem, targetItemId, linkType, timestamp, relationWasAdded)
				.ifPresent(item -> result.add(item, changedBy));

		// the target item gets the opposite link role pointing back to the source item
		calculateAdditionalUpdate(lastKnownTargetItem, sourceItemId, oppositeWorkItemLinkRoles.get().get(linkType),
				timestamp, relationWasAdded).ifPresent(item -> result.add(item, changedBy));
		return result;
	}

	private Optional<SpecItem> calculateAdditionalUpdate(SpecItem lastKnownSourceItem, int targetItemId, String linkType,
			long timestamp, boolean relationWasAdded) {
		if (updateItemRelations(lastKnownSourceItem, targetItemId, linkType, relationWasAdded)) {
			// mark as updated and store result
			lastKnownSourceItem.setUpdated(timestamp);
			return Optional.of(lastKnownSourceItem);
		}
		return Optional.empty();
	}

	private boolean updateItemRelations(SpecItem item, int targetItemId, String internalLinkType,
			boolean relationWasAdded) {
		if (item == null || internalLinkType == null) {
			// no known item or no link type to update
			return false;
		}
		String humanReadableLinkType = includedWorkItemLinkRoles.get(internalLinkType);
		if (humanReadableLinkType == null) {
			// this is a link type that we do not import, so no need to do anything
			return false;
		}
		MelnevoIssueId otherElementId = new MelnevoIssueId(connectorId, String.valueOf(targetItemId));
		// This is the hierarchy link type that the parent logic below handles.
		if ("System.LinkTypes.Hierarchy-Reverse".equals(internalLinkType)) {
			// parents are not stored as regular links, so we treat them separately
			return updateParentId(item, relationWasAdded, otherElementId);
		}
		List<MelnevoIssueId> linkedItems = item.getLinkedSpecItems(humanReadableLinkType);
		// If the link is already present and was added, or already absent and was removed, nothing
		// is generated. This keeps repeated link updates from creating extra versions.
		if (linkedItems.contains(otherElementId) == relationWasAdded) {
			// the most recent version of the source already shows that we have the necessary update, so we can return
			return false;
		} else {
			if (relationWasAdded) {
				return linkedItems.add(otherElementId);
			}
			return linkedItems.remove(otherElementId);
		}
	}

	private static boolean updateParentId(SpecItem item, boolean relationWasAdded, MelnevoIssueId otherElementId) {
		Optional<MelnevoIssueId> existingParentId = item.getParentId();
		if (relationWasAdded) {
			// Adding a parent replaces any different existing parent. Re-adding the same parent
			// produces no update.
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

	private SpecItem getLastKnownItem(int itemId, long timestamp,
			Map<String, NavigableMap<Long, Pair<SpecItem, String>>> specItemsByExternalIdAndUpdateTimestamp)
			throws StorageException {
		Map.Entry<Long, Pair<SpecItem, String>> latestEntry =
				specItemsByExternalIdAndUpdateTimestamp.getOrDefault(String.valueOf(itemId),
						Collections.emptyNavigableMap()).floorEntry(timestamp);

		if (latestEntry != null) {
			// A copy is taken so that changing links or timestamps does not alter the version
			// already stored in the map.
			return latestEntry.getValue().getFirst().copy();
		}

		// This falls back to the previous index state and returns null for an item that was never
		// indexed, which suppresses its update.
		return previousSpecItemIndex.getIssue(new MelnevoIssueId(connectorId, String.valueOf(itemId)));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdates(
			long lastScanTimestamp)
			throws BugTrackerException {
		try {
			// no filtering on work item types
			String workItemTypes = null;
			// The service is queried with undirected link type names, one per pair.
			String linkTypesString = String.join(",", getIncludedLinkTypesWithoutDirection());
			Instant lastScan = Instant.ofEpochMilli(lastScanTimestamp);
			if (projects.isEmpty()) {
				return getLinkUpdatesForAllProjects(linkTypesString, workItemTypes, lastScan);
			} else {
				List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> result = new ArrayList<>();
				for (String project : projects) {
					result.addAll(getLinkUpdatesForProject(project, linkTypesString, workItemTypes, lastScan));
				}
				return result;
			}
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the work item link updates from the repository failed", e);
		}
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForProject(
			String project, String linkTypes, String workItemTypes,
			Instant lastScan) throws ServiceCallException {
		return getWorkItemLinkUpdates(
				() -> workItemRestClient.getWorkItemLinkUpdatesForProject(project, linkTypes, workItemTypes, lastScan,
						null),
				token -> workItemRestClient.getWorkItemLinkUpdatesForProject(project, linkTypes, workItemTypes, lastScan,
						token)
		);
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForAllProjects(
			String linkTypes, String workItemTypes,
			Instant lastScan) throws ServiceCallException {
		return getWorkItemLinkUpdates(
				() -> workItemRestClient.getWorkItemLinkUpdates(linkTypes, workItemTypes, lastScan, null),
				token -> workItemRestClient.getWorkItemLinkUpdates(linkTypes, workItemTypes, lastScan, token)
		);
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getWorkItemLinkUpdates(
			SupplierWithException<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse, ServiceCallException> initialCallProvider, FunctionWithException<String, IWorkItemRestClient.GetWorkItemLinkUpdatesResponse,
			ServiceCallException> continuationCallProvider)
			throws ServiceCallException {
		IWorkItemRestClient.GetWorkItemLinkUpdatesResponse response = initialCallProvider.get();
		List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> linkUpdates =
				new ArrayList<>(response.getLinkUpdates());
		// Batches are fetched with the continuation token until the service marks the last one.
		// All batches are collected in memory.
		while (!response.isLastBatch()) {
			response = continuationCallProvider.apply(response.getContinuationToken());
			linkUpdates.addAll(response.getLinkUpdates());
		}
		return linkUpdates;
	}

	/**
	 * The {@link #includedWorkItemLinkRoles} include link types like
	 * <ul>
	 * <li>{@code System.LinkTypes.Dependency-Forward} and
	 * <li>{@code System.LinkTypes.Dependency-Reverse}
	 * </ul>
	 * Which we map to their undirected version, in this example {@code System.LinkTypes.Dependency}.
	 */
	private List<String> getIncludedLinkTypesWithoutDirection() {
		return includedWorkItemLinkRoles.keySet().stream()
				.map(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection)
				.distinct()
				.toList();
	}

	/**
	 * Strips the direction suffix (e.g. {@code -Forward}) from the given link role.
	 */
	private static String calculateLinkRoleWithoutDirection(String role) {
		// Only the last "-suffix" is removed, e.g. "System.LinkTypes.Dependency-Forward" gives
		// "System.LinkTypes.Dependency". A name without a hyphen is returned unchanged.
		return role.replaceAll("-[^-]+$", "");
	}

}
