/*
 * Keeps one blacklist event per finding id in a branched, compressed value index. Events can be
 * read back by id, or all stored ids can be listed. storeEvents writes a whole collection in one
 * batch, and getEvent and getAllFindingIds only read.
 */
package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

@Index(name = "finding-blacklist-events", valueClasses = { FindingBlacklistEvent.class }, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FindingBlacklistEventIndex implements IProjectIndex {

	private final ValueIndex<FindingBlacklistEvent> delegate;

	public FindingBlacklistEventIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public void storeEvents(Collection<FindingBlacklistEvent> events) throws StorageException {
		// Each event is keyed by its own finding id, so the whole collection can be written with a
		// single setValues call.
		PairList<String, FindingBlacklistEvent> values = events.stream()
				.map(e -> new Pair<>(e.getFindingId(), e))
				.collect(PairList.toPairList());
		this.delegate.setValues(values);
	}

	// Returns null when no event has been stored under this finding id.
	public @Nullable FindingBlacklistEvent getEvent(String findingId) throws StorageException {
		return delegate.getValue(findingId);
	}

	public List<String> getAllFindingIds() throws StorageException {
		return delegate.getAllKeys();
	}
}
