/*
 * Global, store-backed index that holds server-level option values; ServerOptionRegistry methods
 * take it as the storage their lookups read from. It is declared compressed, backed up and
 * encrypted, and, unlike the project index, without the no-rollback storage option.
 */
package com.melnevo.core.option.server;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the global {@link IOption}s.
 *
 * @see OptionIndexBase
 * @see ServerOptionRegistry
 */
@Index(name = ServerOptionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED})
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		// All lookup logic comes from OptionIndexBase; this class only passes the store through.
		super(store);
	}
}
