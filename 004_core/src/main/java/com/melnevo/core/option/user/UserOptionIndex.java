/*
 * Global, store-backed index for user-level option values, declared compressed, backed up and
 * encrypted. It adds nothing to OptionIndexBase beyond its index name and the global-index marker,
 * which sets it apart from the per-project option index.
 */
package com.melnevo.core.option.user;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the user-specific {@link IOption}s.
 *
 * @see OptionIndexBase
 * @see UserOptionRegistry
 */
@Index(name = UserOptionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED})
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		// The store goes straight to OptionIndexBase, which supplies lookups such as
		// getOptionsStartingWith.
		super(store);
	}
}
