package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Updates the {@code user-recently-interacted-branches} index to the new format of {@link TimestampedInteraction}.
 * The index is an {@link java.util.LinkedList} of the format {@link TimestampedInteraction} now which previously has
 * been a {@link java.util.LinkedList} of the branch identifiers as strings.
 */
@ThreadSafe
public class MigrateVersion109UserRecentActivityIndicesProject
		extends MigrateVersion109UserRecentActivityIndicesBase {
	/**
	 * Branch interactions are kept per project, so this migrator runs on each project store
	 * instead of the global one.
	 */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public String getStoreName() {
		return "user-recently-interacted-branches";
	}
}
