package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Project index storing AI-generated merge request reviews.
 * <p>
 * It supports multiple reviews per merge request and user combination. Each review stores the prompt template
 * (with macros intact), the expanded prompt (with all macros resolved), the source head revision, the timestamp
 * when the review was created, and the AI-generated review response.
 * <p>
 * Keys are composed of the lowercased merge request identifier, the lowercased username, and the timestamp,
 * separated by {@link #KEY_SEPARATOR} (a merge-request+username prefix enables prefix-based retrieval of all
 * reviews for a user).
 */
@Index(name = AiMergeRequestReviewIndex.NAME, options = {EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP}, valueClasses = AiMergeRequestReviewEntry.class)
public class AiMergeRequestReviewIndex implements IProjectIndex {

	public static final String NAME = "ai-merge-request-review";

	/** Separator between the name parts and the trailing timestamp of review entry keys. */
	private static final String KEY_SEPARATOR = "#-#";

	private final ValueIndex<AiMergeRequestReviewEntry> delegate;

	/** Constructor called from the index storage layer. */
	public AiMergeRequestReviewIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Adds the given review as a new entry for the given merge request and user.
	 */
	public void addReview(MergeRequestIdentifier mergeRequestIdentifier, String username,
						  AiMergeRequestReviewEntry entry) throws StorageException {
		// Two reviews for the same merge request and user with the same millisecond timestamp map
		// to the same key, and the later overwrites the earlier.
		delegate.setValue(createTimestampKey(mergeRequestIdentifier, username, entry.timestamp()), entry);
	}

	/**
	 * Returns the timestamps of all stored reviews for the given merge request and user, sorted from newest to oldest.
	 */
	public List<Long> getReviewTimestamps(MergeRequestIdentifier mergeRequestIdentifier, String username)
			throws StorageException {
		String prefix = createPrefix(mergeRequestIdentifier, username);
		List<String> keys = delegate.getKeysStartingWith(prefix);
		// The remainder after the prefix is parsed as the timestamp, so the prefix must end with
		// the separator; for example "mr#-#alice#-#1700" yields 1700.
		return keys.stream().map(key -> Long.parseLong(key.substring(prefix.length()))).sorted(Comparator.reverseOrder())
				.toList();
	}

	/**
	 * Returns the review stored for the given merge request, user, and timestamp, if any.
	 */
	public Optional<AiMergeRequestReviewEntry> getReview(MergeRequestIdentifier mergeRequestIdentifier,
														 String username, long timestamp)
			throws StorageException {
		return Optional.ofNullable(delegate.getValue(createTimestampKey(mergeRequestIdentifier, username, timestamp)));
	}

	/**
	 * Returns all stored reviews for the given merge request and user, sorted from newest to oldest.
	 */
	public List<AiMergeRequestReviewEntry> getReviewEntries(MergeRequestIdentifier mergeRequestIdentifier, String username)
			throws StorageException {
		String prefix = createPrefix(mergeRequestIdentifier, username);
		PairList<String, AiMergeRequestReviewEntry> pairs = delegate.getEntriesStartingWith(prefix);
		return pairs.getSecondList().stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewEntry::timestamp).reversed()).toList();
	}

	/**
	 * Convenience method returning the latest review (largest timestamp) for the given merge request and user, if any.
	 */
	public Optional<AiMergeRequestReviewEntry> getLatestReview(MergeRequestIdentifier mergeRequestIdentifier,
															   String username) throws StorageException {
		List<Long> timestamps = getReviewTimestamps(mergeRequestIdentifier, username);
		if (timestamps.isEmpty()) {
			return Optional.empty();
		}
		return getReview(mergeRequestIdentifier, username, timestamps.getFirst());
	}

	/**
	 * Returns the review (for the given merge request and user) whose response has the given id. Searches from
	 * newest to oldest.
	 */
	public Optional<AiMergeRequestReviewEntry> getReviewByResponseId(MergeRequestIdentifier mergeRequestIdentifier,
																	 String username, String responseId)
			throws StorageException {
		String prefix = createPrefix(mergeRequestIdentifier, username);
		// Keys are sorted numerically by timestamp rather than as strings, because string order
		// misplaces timestamps of different digit counts.
		List<String> keysNewestFirst = delegate.getKeysStartingWith(prefix).stream()
				.sorted(Comparator.comparingLong(AiMergeRequestReviewIndex::extractTimestamp).reversed()).toList();
		for (String key : keysNewestFirst) {
			AiMergeRequestReviewEntry entry = delegate.getValue(key);
			if (entry != null && entry.response().id().equals(responseId)) {
				return Optional.of(entry);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns all entry keys whose timestamp is older than the given threshold, together with the ids of the
	 * contained responses (needed to remove the corresponding ratings).
	 */
	public PairList<String, String> getExpiredKeysAndResponseIds(long cutoffTimestampMillis) throws StorageException {
		List<String> expiredKeys = new ArrayList<>();
		for (String key : delegate.getAllKeys()) {
			// Scans every key of the index on each call, so the cost grows with the total number
			// of stored reviews.
			if (extractTimestamp(key) < cutoffTimestampMillis) {
				expiredKeys.add(key);
			}
		}
		PairList<String, String> result = new PairList<>(expiredKeys.size());
		// The early return avoids a bulk read with an empty key list.
		if (expiredKeys.isEmpty()) {
			return result;
		}
		List<AiMergeRequestReviewEntry> expiredEntries = delegate.getValues(expiredKeys);
		for (int i = 0; i < expiredKeys.size(); i++) {
			// Assumes getValues returns the entries in the same order as the given keys and
			// without null entries.
			result.add(expiredKeys.get(i), expiredEntries.get(i).response().id());
		}
		return result;
	}

	/**
	 * Removes all entries stored under the given keys.
	 */
	public void removeEntries(List<String> keys) throws StorageException {
		if (!keys.isEmpty()) {
			delegate.removeValues(keys);
		}
	}

	private static long extractTimestamp(String key) {
		// Uses the last separator so that separator text inside the merge request id or username
		// does not break timestamp parsing.
		return Long.parseLong(key.substring(key.lastIndexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length()));
	}

	private static String createTimestampKey(MergeRequestIdentifier mergeRequestIdentifier, String username,
											 long timestamp) {
		return createPrefix(mergeRequestIdentifier, username) + timestamp;
	}

	private static String createPrefix(MergeRequestIdentifier mergeRequestIdentifier, String username) {
		// Both parts are lowercased, so lookups are case-insensitive for merge request ids and
		// usernames.
		return mergeRequestIdentifier.toString().toLowerCase() + KEY_SEPARATOR + username.toLowerCase() + KEY_SEPARATOR;
	}
}
