package com.melnevo.index.simulink.clones;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index maintained by {@link SimulinkCloneChangeIndexSynchronizer}. It stores
 * for each uniform path the timestamp of the last commit in which the
 * {@link InvertedSimulinkCloneFragmentIndex} entries for that path were added
 * or changed.
 */
@Index(name = SimulinkCloneChangeIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = { Long.class })
public class SimulinkCloneChangeIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "simulink-clone-change";

	/** Creates the index for the given store. */
	public SimulinkCloneChangeIndex(IStore store) {
		super(store);
	}

	/** Removes all entries for the given uniform path keys. */
	public void removeUniformPaths(List<String> deletedUniformPaths) throws StorageException {
		// Keys are uniform paths; removing paths that have no entry is passed on to the store.
		store.removeWithStrings(deletedUniformPaths);
	}

	/** Updates the time stamp for all given uniform paths. */
	public void updateTimestamps(List<String> uniformPathsToUpdate, long timestamp) throws StorageException {
		// All paths share one value array, since each gets the same timestamp.
		byte[] value = ByteArrayUtils.longToByteArray(timestamp);
		PairList<String, byte[]> keysValues = new PairList<>();
		uniformPathsToUpdate.forEach(key -> keysValues.add(key, value));
		// Existing timestamps for these paths are overwritten.
		store.putWithStrings(keysValues);
	}

}
