package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Manages a list of recent interactions with arbitrary item identifiers as strings for the given username, sorted
 * descending by date (most recent first). If the list exceeds a defined size, the oldest entries are removed from the
 * list.
 */
final class UserRecentInteractionIndex implements IUtilityIndex {

	/**
	 * Per-user cap applied after each insertion; the oldest entries beyond it are dropped.
	 */
	private static final int DEFAULT_MAX_STORED_ITEMS_PER_USER = 15;

	private final int maxStoredItemsPerUser;

	private final LastChangeTrackingValueIndex<LinkedList<TimestampedInteraction>> delegate;

	public UserRecentInteractionIndex(IStore store, Integer numItems) {
		this.delegate = new LastChangeTrackingValueIndex<>(store);
		this.maxStoredItemsPerUser = numItems;
	}

	public UserRecentInteractionIndex(IStore store) {
		this(store, DEFAULT_MAX_STORED_ITEMS_PER_USER);
	}

	/**
	 * Adds an item to the list of recent interactions for the given username.
	 *
	 * @param itemTimestampedInteraction The item to be added.
	 * @param userName                   The user, for which the item should be added.
	 */
	public void registerItemInteraction(String userName, TimestampedInteraction itemTimestampedInteraction)
			throws StorageException {
		// Read-modify-write of the user's list must happen under the index lock, or concurrent
		// registrations lose entries.
		delegate.runLocked("update", () -> doRegisterItemInteraction(userName, itemTimestampedInteraction));
	}

	private void doRegisterItemInteraction(String userName, TimestampedInteraction itemTimestampedInteraction)
			throws StorageException {
		LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(userName);

		int indexToInsert = getIndexToInsert(itemTimestampedInteraction, recentItems);
		// An existing newer entry for the same identifier wins, so replaying older events never
		// moves an item back.
		if (indexToInsert == -1) {
			return;
		}
		recentItems.add(indexToInsert, itemTimestampedInteraction);
		// Inserts first and then removes other copies by identity, so exactly the new entry
		// survives for this identifier.
		recentItems.removeIf(item -> item.identifier().equals(itemTimestampedInteraction.identifier())
				&& itemTimestampedInteraction != item);
		// Trimming from the tail removes the oldest entries, because the list is kept descending
		// by timestamp.
		while (recentItems.size() > maxStoredItemsPerUser) {
			recentItems.removeLast();
		}
		delegate.setValue(userName, recentItems);
	}

	/**
	 * Adds an item to the list of recent interactions for the given username.
	 *
	 * @param item     The item to be added.
	 * @param userName The user, for which the item should be added.
	 */
	public void registerItemInteraction(String userName, String item) throws StorageException {
		registerItemInteraction(userName,
				new TimestampedInteraction(System.currentTimeMillis(), item));
	}

	/**
	 * Returns the position at which the item keeps the list sorted by descending timestamp, or -1 if the same item is
	 * already present with a newer timestamp.
	 */
	private static int getIndexToInsert(TimestampedInteraction itemTimestampedInteraction,
			LinkedList<TimestampedInteraction> recentItems) {
		long itemToInsertTimestamp = itemTimestampedInteraction.timestamp();
		String itemToInsertIdentifier = itemTimestampedInteraction.identifier();

		// Example: for the list [t=30, t=10] and a new item with t=20, this returns 1. The
		// same-identifier check runs first, so an equal timestamp is not rejected.
		for (int i = 0; i < recentItems.size(); i++) {
			TimestampedInteraction currentItem = recentItems.get(i);

			if (itemToInsertIdentifier.equals(currentItem.identifier())
					&& currentItem.timestamp() > itemToInsertTimestamp) {
				return -1;
			}

			if (itemToInsertTimestamp >= currentItem.timestamp()) {
				return i;
			}
		}
		return recentItems.size();
	}

	/**
	 * Removes one item from the list of recent interactions for the given username with the given identifier, if it is
	 * present.
	 *
	 * @param userName   The user, for which the item should be removed.
	 * @param identifier The itemIdentifier to be identified and removed by.
	 */
	public void removeItemInteraction(String userName, String identifier) throws StorageException {
		// Locks on the user name here, while registration locks on "update".
		delegate.runLocked(userName, () -> {
			LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(userName);
			recentItems.removeIf(timestampedInteraction -> identifier.equals(timestampedInteraction.identifier()));
			delegate.setValue(userName, recentItems);
		});
	}

	/**
	 * Returns the list of recent interactions for the given username with their timestamps, most recent first.
	 *
	 * @param userName The user.
	 * @return A list of timestamped interactions.
	 */
	public List<TimestampedInteraction> getRecentItemsWithTimestamps(String userName) throws StorageException {
		return delegate.computeLocked(userName, () -> getRecentItemsUnlocked(userName));
	}

	/**
	 * Returns the list of recent interactions for the given username, most recent first.
	 *
	 * @param userName The user.
	 * @return A list of itemIdentifiers.
	 */
	public List<String> getRecentItems(String userName) throws StorageException {
		return getRecentItemsWithTimestamps(userName).stream().map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Returns the recent interactions stored under any identifier of the given user (username, email address, full
	 * name, aliases), most recent first. Of entries with the same item identifier only the most recent one is kept.
	 */
	public List<TimestampedInteraction> getRecentRelatedItems(User user) throws StorageException {
		Set<String> userIdentifiers = new LinkedHashSet<>();
		userIdentifiers.add(user.getUsername());
		userIdentifiers.add(user.getEmailAddress());
		userIdentifiers.add(user.getFullName());
		userIdentifiers.addAll(user.getAliases());
		List<TimestampedInteraction> result = new ArrayList<>();
		for (String userIdentifier : userIdentifiers) {
			if (userIdentifier != null && !userIdentifier.isEmpty()) {
				result.addAll(getRecentItemsWithTimestamps(userIdentifier));
			}
		}
		result.sort(TimestampedInteraction.TIMESTAMPED_INTERACTION_COMPARATOR.reversed());
		Set<String> seenIdentifiers = new LinkedHashSet<>();
		result.removeIf(interaction -> !seenIdentifiers.add(interaction.identifier()));
		return result;
	}

	/**
	 * Removes the item with the given identifier from the recent interactions of all users.
	 *
	 * @param identifier The itemIdentifier to be identified and removed by.
	 */
	public void removeAllItemInteractions(String identifier) throws StorageException {
		for (String userName : delegate.getAllKeys()) {
			removeItemInteraction(userName, identifier);
		}
	}

	@NonNull
	private LinkedList<TimestampedInteraction> getRecentItemsUnlocked(String userName) throws StorageException {
		// Returns a fresh empty list for unknown users, so callers may modify the result.
		return Optional.ofNullable(delegate.getValue(userName)).orElse(new LinkedList<>());
	}

	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

}
