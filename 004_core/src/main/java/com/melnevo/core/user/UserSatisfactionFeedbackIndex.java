package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index storing all user satisfaction feedback.
 */
@Index(name = "user-satisfaction-feedback", options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class UserSatisfactionFeedbackIndex implements IGlobalIndex {

	/**
	 * The stored value index, keyed by user name.
	 */
	private final ValueIndex<ArrayList<UserSatisfactionFeedback>> delegate;

	/**
	 * Creates a new index.
	 *
	 * @param store the store object
	 */
	public UserSatisfactionFeedbackIndex(IStore store) {
		// Unlike the user index, keys are used as given, so the same user in different case gets
		// separate feedback lists.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns all user satisfaction entries stored in the index.
	 */
	public PairList<String, ArrayList<UserSatisfactionFeedback>> getAllUserSatisfactionEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Adds the feedback data to the existing feedback data for a given key.
	 */
	public void addUserSatisfactionFeedback(String username, UserSatisfactionFeedback userSatisfactionFeedback)
			throws StorageException {
		ArrayList<UserSatisfactionFeedback> existingRecords = delegate.getValue(username);
		// A fresh list is built rather than appending to the fetched one, so the stored value is
		// replaced as a whole; the first feedback for a user starts a one-element list.
		ArrayList<UserSatisfactionFeedback> newRecords = new ArrayList<>();
		if (existingRecords != null) {
			newRecords.addAll(existingRecords);
		}
		newRecords.add(userSatisfactionFeedback);
		// The read and write are not locked, so concurrent feedback from the same user may lose an
		// entry.
		delegate.setValue(username, newRecords);
	}

	/**
	 * <p>
	 * Contains a user satisfaction response and the corresponding answers as it acts as the indexValue.
	 * </p>
	 *
	 * @param date            - the date when the feedback was provided
	 * @param rating          - the provided feedback rating
	 * @param feedback        - the actual feedback
	 * @param mayBeContacted -  a users permission to be contacted
	 */
	@IndexValueClass(containedInBackup = true)
	public record UserSatisfactionFeedback(
			@JsonProperty("date") @Nullable LocalDate date,
			@JsonProperty("rating") int rating,
			@JsonProperty("feedback") String feedback,
			@JsonProperty("mayBeContacted") boolean mayBeContacted
	) implements Serializable {

		/**
		 * Returns a copy with only the date replaced; the record itself is immutable.
		 */
		public UserSatisfactionFeedback withDate(LocalDate date) {
			return new UserSatisfactionFeedback(date, rating, feedback, mayBeContacted);
		}

	}

}
