package com.melnevo.index.baseline;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Storage for baselines. */
@Index(name = BaselineIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class BaselineIndex implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "baselines";

	/** Delegate index implementation. */
	private final ValueIndex<BaselineInfo> delegate;

	/** Constructor. */
	public BaselineIndex(IStore store) {
		// Baselines are stored as serialized values keyed by baseline name.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the baseline with the given name or {@code null} if it does not
	 * exist.
	 */
	public @Nullable BaselineInfo getBaseline(String baselineName) throws StorageException {
		// A name that was never set or has been removed yields null rather than an exception.
		return delegate.getValue(baselineName);
	}

	/** Returns a list of all baselines. */
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		// Values are returned in the same order as the keys from getAllEntries, so this list lines
		// up with getAllBaselineNames.
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns a list of all baseline names. */
	public List<String> getAllBaselineNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Adds a baseline. */
	public void setBaseline(String baselineName, BaselineInfo baseline) throws StorageException {
		// Setting an existing name replaces the stored baseline, so names stay unique.
		delegate.setValue(baselineName, baseline);
	}

	/** Removes a baseline. */
	public void removeBaseline(String baselineName) throws StorageException {
		// Removing a name that has no baseline leaves the index unchanged.
		delegate.removeValue(baselineName);
	}

}
