package com.melnevo.index.architecture;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tracks all available architecture specification documents, together with their accepted change timestamp used to
 * determine if already emitted findings, assessments etc. are still up to date with the latest change.
 */
@Index(name = ArchitectureReferenceIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ArchitectureReferenceIndex extends IndexBase implements IProjectIndex {

	/** The {@link #getName() name} of this index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Delegate by means of which the functionality is implemented. */
	private final ValueIndex<Long> delegate;

	/** Constructor */
	public ArchitectureReferenceIndex(IStore store) {
		// Entries map architecture path to change timestamp, kept per branch as declared by the
		// BRANCHED option.
		super(store);
		delegate = ValueIndex.forLong(store);
	}

	/**
	 * Returns all architecture specification document paths.
	 */
	public List<String> getAllArchitectures() throws StorageException {
		return delegate.getAllKeys();
	}

	/**
	 * Removes the architecture specification documents with the given paths.
	 */
	public void removeArchitectures(Collection<String> architecturePaths) throws StorageException {
		delegate.removeValues(architecturePaths);
	}

	/** Stores the given architecture paths together with their change timestamps. */
	public void setArchitecturesAndChanges(PairList<String, Long> architecturesAndChangeDate) throws StorageException {
		// Writing an existing path replaces its timestamp, which records the latest accepted
		// change.
		delegate.setValues(architecturesAndChangeDate);
	}
}
