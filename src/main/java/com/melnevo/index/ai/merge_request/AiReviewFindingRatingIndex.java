package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Project index storing the ratings that users give to the findings of AI merge request reviews.
 * <p>
 * Each user rates each finding of a review at most once. Keys are composed of the review id (the id of the stored
 * AI response), the lowercased username and the finding id, separated by {@link #KEY_SEPARATOR}; the value is the
 * rating. The review id leads the key, so that all ratings of a review can be removed together when the review
 * expires (see {@link AiMergeRequestReviewCleanupTrigger}).
 */
@NullMarked
@Index(name = AiReviewFindingRatingIndex.NAME, options = {EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP}, valueClasses = EAiReviewFindingRating.class)
public class AiReviewFindingRatingIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "ai-review-finding-rating";

	/** Separator between the parts of the keys. */
	private static final String KEY_SEPARATOR = "#-#";

	private final ValueIndex<EAiReviewFindingRating> delegate;

	/** Constructor called from the index storage layer. */
	public AiReviewFindingRatingIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the ratings the given user gave to the findings of the given review, keyed by finding id.
	 */
	public Map<String, EAiReviewFindingRating> getRatings(String reviewId, String username) throws StorageException {
		String prefix = createPrefix(reviewId, username);
		PairList<String, EAiReviewFindingRating> entries = delegate.getEntriesStartingWith(prefix);
		Map<String, EAiReviewFindingRating> ratings = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			ratings.put(entries.getFirst(i).substring(prefix.length()), entries.getSecond(i));
		}
		return ratings;
	}

	/**
	 * Stores the given rating, replacing an earlier rating of the same user for the same finding.
	 */
	public void setRating(AiReviewFindingRating rating) throws StorageException {
		delegate.setValue(createKey(rating.identifier()), rating.rating());
	}

	/**
	 * Removes the rating with the given identifier; does nothing if there is none.
	 */
	public void removeRating(AiReviewFindingRatingIdentifier identifier) throws StorageException {
		delegate.removeValue(createKey(identifier));
	}

	/**
	 * Removes the ratings of all users for all findings of the given reviews.
	 */
	public void removeRatingsForReviews(List<String> reviewIds) throws StorageException {
		if (!reviewIds.isEmpty()) {
			delegate.removeEntriesStartingWith(reviewIds.stream().map(reviewId -> reviewId + KEY_SEPARATOR).toList());
		}
	}

	private static String createKey(AiReviewFindingRatingIdentifier identifier) {
		return createPrefix(identifier.reviewId(), identifier.username()) + identifier.findingId();
	}

	private static String createPrefix(String reviewId, String username) {
		// Usernames are lowercased as in the review index, so that lookups are case-insensitive.
		return reviewId + KEY_SEPARATOR + username.toLowerCase() + KEY_SEPARATOR;
	}

	/**
	 * Identifies the rating of one user for one finding of an AI review.
	 *
	 * @param reviewId  the id of the review (the id of its AI response)
	 * @param username  the user who rates
	 * @param findingId the id of the rated finding within the review
	 */
	public record AiReviewFindingRatingIdentifier(String reviewId, String username, String findingId) {
	}

	/**
	 * The rating of one user for one finding of an AI review.
	 *
	 * @param reviewId  the id of the review (the id of its AI response)
	 * @param username  the user who rates
	 * @param findingId the id of the rated finding within the review
	 * @param rating    the rating
	 */
	public record AiReviewFindingRating(String reviewId, String username, String findingId,
										EAiReviewFindingRating rating) {

		/** Returns the identifier of this rating. */
		public AiReviewFindingRatingIdentifier identifier() {
			return new AiReviewFindingRatingIdentifier(reviewId, username, findingId);
		}
	}
}
