package com.melnevo.core.runtime.impl.scheduling;

import java.util.Set;

/**
 * This is a data container for Delta Stores and Virtual Delta Stores.
 *
 * @param deltaIds        The set of Delta Store ids that are currently not being used.
 * @param virtualStoreIds The set of virtual store ids that are currently not being used.
 */
public record UnusedIds(Set<Long> deltaIds, Set<Long> virtualStoreIds) {

	/**
	 * Copies guard against later changes to the caller's sets; Set.copyOf throws on null sets or
	 * null elements.
	 */
	public UnusedIds {
		deltaIds = Set.copyOf(deltaIds);
		virtualStoreIds = Set.copyOf(virtualStoreIds);
	}
}
