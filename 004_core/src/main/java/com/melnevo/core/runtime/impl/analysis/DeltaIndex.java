/*
 * Stores index deltas in a global store, keyed by the byte encoding of their long id and valued by
 * their serialized form. Reads, writes and removals all turn ids into keys with
 * ByteArrayUtils.longToByteArray, so a delta written under an id is found and removed under that
 * same id. Each method hands its whole batch to the store in a single call.
 */
package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.IIndexDelta;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * The index that stores {@link IIndexDelta}s, each keyed by its delta id.
 *
 * Deltas can be removed individually.
 */
@Index(name = DeltaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = IIndexDelta.class)
public class DeltaIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "delta";

	public DeltaIndex(IStore store) {
		super(store);
	}

	/** Retrieve deltas for given ids */
	public List<IIndexDelta> getDeltasForIds(List<Long> deltaIds) throws StorageException {
		// Ids are encoded exactly as in putDeltas, so each lookup key matches the key the delta
		// was stored under.
		List<byte[]> values = store.get(CollectionUtils.map(deltaIds, ByteArrayUtils::longToByteArray));
		// Each stored value is deserialized and cast; a value that does not hold an IIndexDelta
		// fails with a ClassCastException.
		return CollectionUtils.mapWithException(values, value -> (IIndexDelta) StorageUtils.deserialize(value));
	}

	/** Store deltas for given ids. */
	public void putDeltas(PairList<Long, IIndexDelta> deltasToWrite) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < deltasToWrite.size(); i++) {
			// StorageUtils.serialize takes a Serializable, so a delta whose class is not
			// Serializable throws here, inside the loop, before the store is written.
			keysValues.add(ByteArrayUtils.longToByteArray(deltasToWrite.getFirst(i)), StorageUtils.serialize((Serializable) deltasToWrite.getSecond(i)));
		}
		// The store is written only after every pair has been encoded, in one batch call.
		store.put(keysValues);
	}

	/** Deletes stored index deltas for given ids */
	public void removeDeltas(List<Long> deltaIdsToRemove) throws StorageException {
		// Keys are encoded as in putDeltas, so removal hits the entries those ids were written
		// under.
		store.remove(CollectionUtils.map(deltaIdsToRemove, ByteArrayUtils::longToByteArray));
	}

}
