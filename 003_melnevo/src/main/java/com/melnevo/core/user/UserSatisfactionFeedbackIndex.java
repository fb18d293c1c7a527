package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.Summary;
import io.prometheus.metrics.model.snapshots.Unit;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The user index saves arrays containing the userSatisfaction results.
 */
@Index(name = "user-satisfaction-feedback",
		options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class UserSatisfactionFeedbackIndex implements IGlobalIndex {

	// Quantile 0.50, 0.20 and 0.05 with 1% error track the median and low tail of ratings.
	private static final Summary PROMETHEUS_USER_SATISFACTION_SUMMARY = Summary.builder()
			.name("user_satisfaction_score")
			.help("The user satisfaction feedback score.")
			.quantile(0.50, 0.01)
			.quantile(0.20, 0.01)
			.quantile(0.05, 0.01)
			.register();

	// Holds the time of the most recent submission in seconds since the epoch, only for this
	// process.
	private static final Gauge PROMETHEUS_LAST_USER_FEEDBACK_TIMESTAMP_GAUGE = Gauge.builder()
			.name("user_satisfaction_last_feedback_received_timestamp_seconds")
			.help("The timestamp in seconds when the last user satisfaction feedback was submitted by a user.")
			.unit(Unit.SECONDS)
			.register();


	/** The index storing arrays of user satisfactions. */
	private final ValueIndex<ArrayList<UserSatisfactionFeedback>> delegate;

	/** Constructor */
	public UserSatisfactionFeedbackIndex(IStore store) {
		// Keys are usernames as given, with no lowercasing.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns an array with all userSatisfactions
	 */
	public PairList<String, ArrayList<UserSatisfactionFeedback>> getAllUserSatisfactionEntries()
			throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns an array with all userSatisfactions that have been recorded for this
	 * specific user. Returns empty array if user has not given any feedback yet.
	 */
	public ArrayList<UserSatisfactionFeedback> getUserSatisfactionEntries(String username)
			throws StorageException {
		// A fresh empty list is returned when the user has no entries; changing it does not affect
		// storage.
		return Optional.ofNullable(delegate.getValue(username))
				.orElse(new ArrayList<>());
	}

	/**
	 * Adds the userSatisfactionFeedback to the list of userSatisfactions that were
	 * recorded for this specific user.
	 */
	public void addUserSatisfactionFeedback(String username, UserSatisfactionFeedback userSatisfactionFeedback)
			throws StorageException {
		// Metrics are updated before storing, so a failing write still counts the rating.
		PROMETHEUS_USER_SATISFACTION_SUMMARY.observe(userSatisfactionFeedback.rating);
		PROMETHEUS_LAST_USER_FEEDBACK_TIMESTAMP_GAUGE.set(Unit.millisToSeconds(System.currentTimeMillis()));
		ArrayList<UserSatisfactionFeedback> existingRecords = delegate.getValue(username);
		// A new list is built instead of appending to the loaded one so the stored value is only
		// replaced via setValue; the read-modify-write is not locked.
		ArrayList<UserSatisfactionFeedback> newRecords = new ArrayList<>();
		if (existingRecords != null) {
			newRecords.addAll(existingRecords);
		}
		newRecords.add(userSatisfactionFeedback);
		delegate.setValue(username, newRecords);
	}

	/** Returns whether there are user satisfaction records. */
	public boolean isEmpty() throws StorageException {
		return delegate.getAllKeys().isEmpty();
	}

	/**
	 * Contains an integer score, a feedback string, and a LocalDate of the time it was set.
	 */
	@IndexValueClass(containedInBackup = true)
	public record UserSatisfactionFeedback(
			@JsonProperty @Nullable LocalDate date,
			@JsonProperty int rating,
			@JsonProperty String feedback,
			@JsonProperty boolean mayBeContacted
	) implements Serializable {

		/**
		 * Returns a copy with only the date replaced.
		 */
		public UserSatisfactionFeedback withDate(LocalDate date) {
			return new UserSatisfactionFeedback(date, rating, feedback, mayBeContacted);
		}
	}
}
