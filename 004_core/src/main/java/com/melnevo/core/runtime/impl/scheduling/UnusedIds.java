package com.melnevo.core.runtime.impl.scheduling;

import java.util.Set;

/**
 * Simple data class to hold the to-delete delta and virtual store ids for a job.
 */
record UnusedIds(Set<Long> deltaIds, Set<Long> virtualStoreIds) {
	/**
	 * Copies defensively; Set.copyOf rejects null sets and null elements.
	 */
	public UnusedIds {
		deltaIds = Set.copyOf(deltaIds);
		virtualStoreIds = Set.copyOf(virtualStoreIds);
	}
}
