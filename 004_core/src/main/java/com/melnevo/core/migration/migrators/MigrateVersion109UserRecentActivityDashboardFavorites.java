package com.melnevo.core.migration.migrators;

import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Updates the {@code user-dashboard-favorites} index to the new format of {@link TimestampedInteraction}. The index
 * is an {@link java.util.LinkedList} of the format {@link TimestampedInteraction} now which previously has been a
 * {@link java.util.LinkedList} of the dashboard identifiers as strings.
 */
@ThreadSafe
public class MigrateVersion109UserRecentActivityDashboardFavorites
		extends MigrateVersion109UserRecentActivityIndicesGlobalBase {
	/**
	 * The store is global because the superclass reports the GLOBAL migrator type.
	 */
	@Override
	public String getStoreName() {
		return "user-dashboard-favorites";
	}
}
