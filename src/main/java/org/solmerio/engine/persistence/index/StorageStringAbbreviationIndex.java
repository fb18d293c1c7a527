package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageAbbreviator;

/**
 * The project index of the store {@value StorageAbbreviator#STORE_NAME}, which holds the abbreviations of the strings
 * of the project's stores (see {@link StorageAbbreviator}). Creating it puts the store into the project's schema; the
 * abbreviations are read and written through the {@link StorageAbbreviator} of the storage system.
 */
@Index(name = StorageAbbreviator.STORE_NAME)
public class StorageStringAbbreviationIndex extends IndexBase implements IProjectIndex {

	/** Constructor. */
	public StorageStringAbbreviationIndex(IStore store) {
		super(store);
	}
}
