package com.melnevo.index.simulink.signal_type;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/** Index which stores {@link SimulinkResolvedDataTypes} with library/model as key. */
@Index(name = SimulinkOutputDataTypeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class SimulinkOutputDataTypeIndex implements IProjectIndex {

	// Storage name referenced by the @Index annotation; changing it addresses a different stored
	// index, so previously written entries are no longer found.
	public static final String INDEX_NAME = "simulink-output-data-type";

	/** Underlying value index */
	private final ValueIndex<SimulinkResolvedDataTypes> delegate;

	/** Constructor. */
	public SimulinkOutputDataTypeIndex(IStore store) {
		// Values are stored through Java serialization, so SimulinkResolvedDataTypes must stay
		// serializable and compatible with already stored entries.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the resolved data types for the given uniform path. */
	public SimulinkResolvedDataTypes getResolvedDataTypes(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/** Removes the resolved data types for the given uniform paths. */
	public void removeResolvedDataTypes(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/** Sets the given resolved data types for the given uniform paths. */
	public void setResolvedDataTypes(
			PairList<String, SimulinkResolvedDataTypes> uniformPathsAndResolvedDataTypes) throws StorageException {
		// Each pair maps a uniform path to its resolved data types; the path is the same key later
		// used by getResolvedDataTypes and removeResolvedDataTypes.
		delegate.setValues(uniformPathsAndResolvedDataTypes);
	}

	/** Returns all resolved data types. */
	public PairList<String, SimulinkResolvedDataTypes> getAllResolvedDataTypes() throws StorageException {
		return delegate.getAllEntries();
	}
}
