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

/** Index storing the architecture assessment for a project spanning different branches */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class ArchitectureAssessmentIndex extends IndexBase implements IProjectIndex {

	/** The name for this index */
	public static final String INDEX_NAME = "architecture-assessment";

	/** The delegate for managing the actual data. */
	private final ValueIndex<ArchitectureAssessmentInfo> delegate;

	/** Constructor storing underlying data in the given store. */
	public ArchitectureAssessmentIndex(IStore store) {
		// The store is handed to both the base class and the value delegate, so both act on the
		// same branched, compressed storage.
		super(store);
		// Values go through Java serialization, which is why ArchitectureAssessmentInfo and its
		// nested types implement Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the stored value for the key (or null, if no value is stored) */
	public ArchitectureAssessmentInfo getAssessment(String uniformPath) throws StorageException {
		// Keys are uniform paths of architecture files; a path with no stored assessment gives
		// null.
		return delegate.getValue(uniformPath);
	}

	/** Removes the stored values */
	public void removeAssessments(Collection<String> uniformPaths) throws StorageException {
		// Removes all given paths in one delegate call.
		delegate.removeValues(uniformPaths);
	}

	/** Sets the stored value for the key. */
	public void setAssessment(String uniformPath, ArchitectureAssessmentInfo architectureAssessment) throws StorageException {
		delegate.setValue(uniformPath, architectureAssessment);
	}

	/** Returns a complete list of all mappings in this index */
	public PairList<String, ArchitectureAssessmentInfo> getAllAssessments() throws StorageException {
		// Reads every entry of the index; cost grows with the number of stored architectures.
		return delegate.getAllEntries();
	}

	/** Returns a complete list of all keys \ uniformPaths in this index */
	public List<String> getAllAssessmentUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}
}
