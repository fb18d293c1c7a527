package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/**
 * Indexes data of the type {@link SimulinkResolvedDimensions}.
 */
@Index(name = SimulinkDimensionalityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkDimensionalityIndex implements IProjectIndex {

	/** Index for dimensionality. */
	public static final String INDEX_NAME = "simulink-dimensionality";
	// Values are stored per uniform path, and the index is compressed and branched as declared in
	// its annotation.
	private final ValueIndex<SimulinkResolvedDimensions> delegate;

	/** Constructor */
	public SimulinkDimensionalityIndex(IStore store) {
		// Stored values are serialized, so the dimension type must remain serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the {@link SimulinkResolvedDimensions} for the passed path. */
	@Nullable
	public SimulinkResolvedDimensions getSignalDimensions(String uniformPath) throws StorageException {
		// Returns null when nothing is stored for the path.
		return delegate.getValue(uniformPath);
	}

	/** Removes {@link SimulinkResolvedDimensions} for passed paths. */
	public void removeSignalDimensions(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/** Sets the stored signal dimensions. */
	public void setSignalDimensions(PairList<String, SimulinkResolvedDimensions> uniformPathsAndSignalDimensions)
			throws StorageException {
		// Each pair maps a uniform path to its dimensions; the whole list is written in one call.
		delegate.setValues(uniformPathsAndSignalDimensions);
	}

	/** Returns signal dimensions for all stored uniform paths. */
	public PairList<String, SimulinkResolvedDimensions> getAllSignalDimensions() throws StorageException {
		return delegate.getAllEntries();
	}
}
