package com.melnevo.index.architecture.incremental;

import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for storing the mapping of types to components for each architecture, so that the component mapping can be
 * loaded and updated incrementally.
 */
@Index(name = ArchitectureMappingIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class ArchitectureMappingIndex extends IndexBase implements IProjectIndex {

	private final ValueIndex<TypeComponentMapping> delegate;

	public static final String INDEX_NAME = "architecture-mapping";

	public ArchitectureMappingIndex(IStore store) {
		super(store);
		// One serialized TypeComponentMapping is stored per architecture path; the index is
		// branched and compressed.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Get uniform paths of all parsed architectures. */
	public List<String> getAllArchitectures() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Returns the component mapping for the given architecture. */
	public @Nullable TypeComponentMapping getMapping(String architectureName) throws StorageException {
		// Returns null when no mapping has been stored for the architecture, which the updater
		// treats as nothing to update.
		return delegate.getValue(architectureName);
	}

	/** Removes the mappings of the given architectures. */
	public void removeArchitectures(Collection<String> architecturePaths) throws StorageException {
		delegate.removeValues(architecturePaths);
	}

	/** Sets the new values for the given keys. */
	public void setArchitecturesAndChanges(PairList<String, TypeComponentMapping> architectures)
			throws StorageException {
		// Overwrites existing mappings for the given architecture paths.
		delegate.setValues(architectures);
	}
}
