package com.melnevo.index.testgap.plsql;

import com.melnevo.index.testgap.SourceLocation;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Indexes the PL/SQL {@link SourceLocation} per method via shallow parsing.
 * The method key is in the format: PACKAGE.PROCEDURE (both upper case).
 */
@Index(name = "hprof-method-mapping",
        options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class HProfMethodMappingIndex implements IProjectIndex {

	// Method keys in the form PACKAGE.PROCEDURE map to their source location; the delegate owns
	// all storage for this index.
	private final ValueIndex<SourceLocation> delegate;

	// The store is supplied by the index framework and serves as the single backing store for the
	// delegate.
	public HProfMethodMappingIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Removes source locations for the given method keys. */
	public void removeSourceLocations(Collection<String> methodKeysToDelete) throws StorageException {
		delegate.removeValues(methodKeysToDelete);
	}

	/** Sets the given source locations. */
	public void setSourceLocations(PairList<String, SourceLocation> methodsAndSourceLocation) throws StorageException {
		delegate.setValues(methodsAndSourceLocation);
	}

	/** Returns all possible source locations. */
	public PairList<String, SourceLocation> getAllSourceLocations() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the source locations whose method keys start with one of the given prefixes. */
	public PairList<String, SourceLocation> getSourceLocationsForKeyPrefixes(List<String> methodKeyPrefixes)
			throws StorageException {
		// Matching is by plain string prefix, so a prefix like "PKG." selects every procedure of
		// that package.
		return delegate.getEntriesStartingWith(methodKeyPrefixes);
	}

	/** Returns the source location for the given method key, if any. */
	public Optional<SourceLocation> getSourceLocation(String methodKey) throws StorageException {
		// A key with no stored location yields an empty Optional rather than null.
		return Optional.ofNullable(delegate.getValue(methodKey));
	}

}
