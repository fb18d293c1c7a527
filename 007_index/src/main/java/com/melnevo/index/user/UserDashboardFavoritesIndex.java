package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Holds a list of dashboards, which an individual user marked as a favorite.
 */
@Index(name = UserDashboardFavoritesIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = TimestampedInteraction.class)
public class UserDashboardFavoritesIndex implements IGlobalIndex {

	private final UserRecentInteractionIndex delegate;

	private static final Pattern UUID_PATTERN = Pattern
			.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");

	public static final String INDEX_NAME = "user-dashboard-favorites";

	public UserDashboardFavoritesIndex(IStore store) {
		// Favorites use Integer.MAX_VALUE as the cap, so they are never trimmed by count, unlike
		// the default limit of 15.
		this.delegate = new UserRecentInteractionIndex(store, Integer.MAX_VALUE);
	}

	/**
	 * Marks a given dashboard as a favorite entry for the given user.
	 *
	 * @param userName    The username
	 * @param dashboardId The id of the dashboard.
	 */
	public void setDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		// Re-marking an existing favorite only refreshes its timestamp; there are no duplicates.
		delegate.registerItemInteraction(userName, dashboardId.toString());
	}

	/**
	 * Unmarks the given dashboard, in case it was set as a favorite entry for the given user.
	 *
	 * @param userName    The username
	 * @param dashboardId The id of the dashboard.
	 */
	public void unsetDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		delegate.removeItemInteraction(userName, dashboardId.toString());
	}

	/**
	 * Returns a set of ids for the given dashboards, which were set as favorite entry for the given user.
	 *
	 * @param userName The username
	 * @return A set of dashboard ids, or empty set, in case there are no favorite entries.
	 */
	public Set<UUID> getDashboardFavorites(String userName) throws StorageException {
		// Stored identifiers that are not UUIDs are dropped silently instead of failing
		// UUID.fromString. Order is lost because the result is a set.
		List<String> dashboardUuids = CollectionUtils.filter(delegate.getRecentItems(userName),
				UserDashboardFavoritesIndex::isUuidIdFormat);
		return CollectionUtils.mapToSet(dashboardUuids, UUID::fromString);
	}

	private static boolean isUuidIdFormat(String id) {
		return UUID_PATTERN.matcher(id).matches();
	}

}
