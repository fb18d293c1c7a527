package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index storing which branches a user recently pushed commits to or otherwise interacted with. Entries may be stored
 * under different identifiers for users (username, full name, aliases). The {@link UserAliasLookup} should associate
 * all used identifiers to the same Melnevo user.
 */
@Index(name = UserRecentlyInteractedBranchesIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK }, valueClasses = TimestampedInteraction.class)
public class UserRecentlyInteractedBranchesIndex implements IProjectIndex, IChangeTrackingIndex {

	public static final String INDEX_NAME = "user-recently-interacted-branches";

	private final UserRecentInteractionIndex delegate;

	public UserRecentlyInteractedBranchesIndex(IStore store) {
		this.delegate = new UserRecentInteractionIndex(store);
	}

	// Merges the lists stored under each identifier, so the result can exceed the per-key cap of
	// 15.
	public List<TimestampedInteraction> getRecentlyInteractedBranchesWithTimestamps(User user)
			throws StorageException {
		List<TimestampedInteraction> result = new ArrayList<>();
		// Add all entries by different identifiers that might have been used…
		result.addAll(delegate.getRecentItemsWithTimestamps(user.getUsername()));
		result.addAll(delegate.getRecentItemsWithTimestamps(user.getFullName()));
		for (var alias : user.getAliases()) {
			result.addAll(delegate.getRecentItemsWithTimestamps(alias));
		}

		// … and sort them by timestamp
		return removeDuplicatedIdentifierEntries(
				result.stream().sorted(TimestampedInteraction.TIMESTAMPED_INTERACTION_COMPARATOR.reversed()));
	}

	/**
	 * Returns all recently interacted branches from all user identifiers (e.g., username, fullname, alias).
	 */
	public List<String> getRecentlyInteractedBranches(User user) throws StorageException {
		return getRecentlyInteractedBranchesWithTimestamps(user).stream()
				.map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Registers an interaction of the given user name on the given branch.
	 */
	public void registerInteractedBranch(String userName, String branchName, long timestamp) throws StorageException {
		delegate.registerItemInteraction(userName, new TimestampedInteraction(timestamp, branchName));
	}

	/**
	 * Registers an interaction of the given user, stored under the username, on the given branch.
	 */
	public void registerInteractedBranch(User user, String branchName, long timestamp) throws StorageException {
		registerInteractedBranch(user.getUsername(), branchName, timestamp);
	}

	/**
	 * Removes all duplicated entries from the result where only the entry with the most recent timestamp remains. The
	 * ones with older timestamps are removed.
	 */
	private static List<TimestampedInteraction> removeDuplicatedIdentifierEntries(
			Stream<TimestampedInteraction> interactions) {
		List<TimestampedInteraction> duplicateFreeResult = new ArrayList<>();
		interactions.forEach(interaction -> {
			// Quadratic in the result size, which is bounded by 15 per identifier.
			if (duplicateFreeResult.stream()
					.noneMatch(entry -> entry.identifier().equals(interaction.identifier()))) {
				duplicateFreeResult.add(interaction);
			}
		});
		return duplicateFreeResult;
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	/**
	 * Returns the recently interacted branches stored for exactly the given user name.
	 */
	public List<String> getRecentBranches(String userName) throws StorageException {
		// No alias merging here, unlike getRecentlyInteractedBranches.
		return delegate.getRecentItems(userName);
	}

}
