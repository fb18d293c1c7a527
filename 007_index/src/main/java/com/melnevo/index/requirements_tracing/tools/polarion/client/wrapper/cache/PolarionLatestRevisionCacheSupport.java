package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper class to store the latest revisions and retrieve them. Converts between the external (Polarion) work item ID
 * and the Melnevo internal ID.
 */
public class PolarionLatestRevisionCacheSupport {

	private final SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;
	private final String connectorId;

	public PolarionLatestRevisionCacheSupport(
			SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
			String connectorId) {
		this.specItemLatestRevisionCacheIndex = specItemLatestRevisionCacheIndex;
		this.connectorId = connectorId;
	}

	/**
	 * Retrieves the latest known revision for each work item that has been previously cached.
	 *
	 * @param workItems the work items to retrieve the latest known revision for
	 * @return a map containing the latest known revision for each work item of {@code workItems} that has been
	 * previously cached, indexed by the external Polarion work item id
	 * @throws StorageException in case the cache store cannot be read
	 */
	public Map<String, String> retrieveLatestKnownRevisions(List<WorkItem> workItems) throws StorageException {
		Map<String, String> latestKnownRevisionsById = new HashMap<>();

		// The lookup list is built in the same order as workItems, and the loop below reads the
		// result by index, so getLastRevisions must return one entry per requested ID at the same
		// position, with null for items never cached.
		List<String> latestKnownRevisions = specItemLatestRevisionCacheIndex.getLastRevisions(
				workItems.stream().map(workItem -> computeInternalId(workItem.getId())).collect(Collectors.toList())
		);

		// Items without a cached revision are left out of the map rather than mapped to null, so
		// callers treat a missing key as "not seen before".
		for (int i = 0; i < workItems.size(); i++) {
			String latestKnownRevision = latestKnownRevisions.get(i);
			if (latestKnownRevision != null) {
				latestKnownRevisionsById.put(workItems.get(i).getId(), latestKnownRevision);
			}
		}

		return latestKnownRevisionsById;
	}


	/**
	 * Stores the given latest known revisions for the given work item IDs in a local cache.
	 *
	 * @param latestRevisionById a map of external Polarion work item ids to their latest revision
	 * @throws StorageException in case the cache store cannot be accessed
	 */
	public void storeLatestKnownRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Collectors.toMap throws IllegalStateException if two external IDs map to the same
		// internal ID; with one connector ID per instance this only happens if the external IDs
		// themselves collide.
		Map<String, String> latestRevisionByInternalId = latestRevisionById.entrySet()
				.stream()
				.collect(Collectors.toMap(entry -> computeInternalId(entry.getKey()), Map.Entry::getValue));
		specItemLatestRevisionCacheIndex.storeLatestRevisions(latestRevisionByInternalId);
	}

	/**
	 * Prefixes the external Polarion ID with this connector's ID, so the same work item ID from
	 * different connectors gets distinct cache entries.
	 */
	private String computeInternalId(String workItemId) {
		return MelnevoIssueId.computeInternalId(connectorId, workItemId);
	}
}
