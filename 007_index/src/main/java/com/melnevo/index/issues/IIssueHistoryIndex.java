package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common interface for index of all issues at all given commits. The index ID
 * is the {{@link MelnevoIssueId#getInternalId()} internal id}.
 */
public interface IIssueHistoryIndex<T extends MelnevoIssue> extends IKeyedObjectIndex<T>, IProjectIndex {

	/** Delegating method calling {@link #getById(String)}. */
	default T getById(MelnevoIssueId id) throws StorageException {
		// Issues are indexed by internal ID, so this delegates with id.getInternalId().
		return getById(id.getInternalId());
	}

	/**
	 * Stores the issues into the index at the eventStartTimestamps.
	 */
	void store(PairList<Long, T> timestampedItems) throws StorageException;

	/** Delegating method calling {@link #store(PairList)}. */
	default void store(long timestamp, T item) throws StorageException {
		// Wraps a single item in a one-element PairList so all writes go through the batch store.
		store(PairList.from(timestamp, item));
	}

	/**
	 * Removes the issues with the provided ids from the index at the given
	 * `eventTimestamp`. The removal event has higher priority than store
	 * operations at the timestamp.
	 */
	void remove(Collection<MelnevoIssueId> issueIds, long eventTimestamp) throws StorageException;

}
