package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache;

import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps Polarion work item ids to cache keys scoped by the connector id, so two connectors with the
 * same work item id never share a cached revision.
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
	 * Loads the latest known revision for the given spec items.
	 * 
	 * @param workItems the spec items for which to load the latest known revision.
	 * @return the latest known revision for the given spec items. The map contains an entry for each spec item for
	 *         which a latest known revision exists.
	 */
	public Map<String, String> retrieveLatestKnownRevisions(List<WorkItem> workItems) throws StorageException {
		Map<String, String> latestKnownRevisionsById = new HashMap<>();
		// The lookup result is read by position, so the loop below relies on it having exactly one
		// slot per requested id in the same order, with null where nothing is cached.
		List<String> latestKnownRevisions = specItemLatestRevisionCacheIndex
				.getLastRevisions(workItems.stream().map(workItem -> computeInternalId(workItem.getId()))
						.collect(Collectors.toList()));

		for (int i = 0; i < workItems.size(); i++) {
			String latestKnownRevision = latestKnownRevisions.get(i);
			if (latestKnownRevision != null) {
				// The caller gets the plain Polarion id back, not the internal cache key.
				latestKnownRevisionsById.put(workItems.get(i).getId(), latestKnownRevision);
			}
		}

		return latestKnownRevisionsById;
	}

	/**
	 * Stores the latest known revision for the given spec items.
	 * 
	 * @param latestRevisionById the latest known revision for the given spec items.
	 */
	public void storeLatestKnownRevisions(Map<String, String> latestRevisionById) throws StorageException {
		// Collectors.toMap throws on duplicate keys; distinct map keys only collide here if
		// computeInternalId maps two ids to one internal id.
		Map<String, String> latestRevisionByInternalId = latestRevisionById.entrySet().stream().collect(
				Collectors.toMap(entry -> computeInternalId(entry.getKey()), Map.Entry::getValue));
		specItemLatestRevisionCacheIndex.storeLatestRevisions(latestRevisionByInternalId);
	}

	/**
	 * Both reading and storing go through this method, so stored and looked-up keys always match
	 * for the same connector.
	 */
	private String computeInternalId(String workItemId) {
		return MelnevoIssueId.computeInternalId(connectorId, workItemId);
	}

}
