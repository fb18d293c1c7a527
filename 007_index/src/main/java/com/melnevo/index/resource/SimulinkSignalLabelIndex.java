package com.melnevo.index.resource;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

/**
 * Index to store {@link SimulinkPropagatedSignalLabels}, with compression turned on.
 */
@Index(name = SimulinkSignalLabelIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SimulinkSignalLabelIndex implements IProjectIndex {

	public static final String INDEX_NAME = "simulink-signal-labels";

	private final ValueIndex<SimulinkPropagatedSignalLabels> delegate;

	public SimulinkSignalLabelIndex(IStore store) {
		// Values are stored Java-serialized under the uniform path as the plain key.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the signal labels for the given model.
	 */
	public SimulinkPropagatedSignalLabels getSignalLabels(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Removes the labels stored under the given keys/uniform paths.
	 */
	public void removeSignalLabels(Collection<String> uniformPaths) throws StorageException {
		// Uniform paths with no stored labels are passed straight through to the delegate.
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Stores the signal labels so they can later be retrieved via
	 * {@link #getSignalLabels(String)}
	 */
	public void setSignalLabels(PairList<String, SimulinkPropagatedSignalLabels> uniformPathAndSignalLabels)
			throws StorageException {
		delegate.setValues(uniformPathAndSignalLabels);
	}

    /** Retrieve all signal labels in the backing store. */
    public PairList<String, SimulinkPropagatedSignalLabels> getAllSignalLabels() throws StorageException {
        // This reads every entry of the index into memory at once.
        return delegate.getAllEntries();
    }
}
