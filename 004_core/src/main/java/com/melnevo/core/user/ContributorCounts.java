package com.melnevo.core.user;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Internal value class for the {@link ProjectActivityHistoryIndex} storing contributor counts as a pair.
 */
@IndexValueClass(containedInBackup = true)
/* package */ record ContributorCounts(int committerCount, int activeUserCount) implements Serializable {

	/**
	 * Bumping this makes entries already stored in the index and in backups unreadable.
	 */
	@Serial
	private static final long serialVersionUID = 1L;
}
