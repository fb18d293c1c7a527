package com.melnevo.core.user;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.NavigableSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index storing which user saw the user satisfaction dialog and when.
 */
@Index(name = "user-satisfaction-status", options = {EStorageOption.BACKUP, EStorageOption.COMPRESSED})
public class UserSatisfactionStatusIndex implements IGlobalIndex {

	/** How many days should pass before we prompt users for satisfaction survey. */
	private static final int NUMBER_OF_USAGE_DAYS_BEFORE_FIRST_PROMPT = 20;

	/**
	 * How many additionally days we should wait before asking the user again after requesting to ask later.
	 */
	private static final int ASK_LATER_ADDITIONAL_USAGE_DAYS = 10;

	/**
	 * After how many days should a submitted survey be re-prompted. This will likely never be used, but we should have
	 * a recurring prompt time in case of updated versions or something like that
	 */
	private static final int RE_PROMPT_AFTER_SUBMISSION_USAGE_DAYS = 90;

	@SuppressWarnings("FieldCanBeLocal")
	private final ValueIndex<UserSatisfactionStatus> delegate;

	public UserSatisfactionStatusIndex(IStore store) {
		// Values are stored in serialized form, which is why the record implements Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Sets the satisfaction survey status of the given user.
	 */
	public void setUserSatisfactionStatus(String username, EUserSatisfactionStatus status,
			LocalDate date) throws StorageException {
		// Overwrites any earlier status for this user, so only the latest status and its date are
		// kept.
		delegate.setValue(username, new UserSatisfactionStatus(status, date));
	}

	/**
	 * Returns the status together with the date it was set.
	 */
	public @Nullable UserSatisfactionStatus getUserSatisfactionStatus(String username)
			throws StorageException {
		return delegate.getValue(username);
	}

	/**
	 * Removes the user satisfaction status for the given user.
	 */
	public void removeUserSatisfactionStatus(String username) throws StorageException {
		delegate.removeValue(username);
	}

	/**
	 * Uses the above information to decided whether to prompt the user for a satisfaction survey.
	 *
	 * @param username                      The user to check the status for.
	 * @param userSatisfactionStatusIndex   The index of user statuses.
	 * @param userActivityIndex             The index of user activities.
	 */
	public static boolean shouldPromptUserForFeedback(
			String username,
			UserSatisfactionStatusIndex userSatisfactionStatusIndex,
			UserActivityIndex userActivityIndex
	) throws StorageException {

		// With the toggle off, neither index is read.
		if (!EFeatureToggle.ENABLE_CUSTOMER_SATISFACTION_DIALOG.isEnabled()) {
			return false;
		}

		UserSatisfactionStatusIndex.UserSatisfactionStatus userSatisfactionStatus
				= userSatisfactionStatusIndex.getUserSatisfactionStatus(username);
		NavigableSet<LocalDate> userActivity = userActivityIndex.getUserActivity(username);

		if (userSatisfactionStatus != null) {
			return switch (userSatisfactionStatus.status()) {
				// SUBMITTED and ASK_LATER both count active days after the date the status was
				// stored, not after the first activity.
				case SUBMITTED -> userHadActivity(
						userActivity,
						RE_PROMPT_AFTER_SUBMISSION_USAGE_DAYS,
						userSatisfactionStatus.date()
				);
				case ASK_LATER -> userHadActivity(
						userActivity,
						ASK_LATER_ADDITIONAL_USAGE_DAYS,
						userSatisfactionStatus.date()
				);
				// DISMISSED never prompts again, regardless of later activity.
				case DISMISSED -> false;
			};
		} else {
			// A user with no recorded activity and no stored status is never prompted.
			if (userActivity.isEmpty()) {
				return false;
			}
			// The first activity day itself is excluded by userHadActivity, so a first prompt
			// needs 20 active days after the first one, i.e. 21 in total.
			LocalDate firstActivityDate = userActivity.getFirst();
			return userHadActivity(
					userActivity, NUMBER_OF_USAGE_DAYS_BEFORE_FIRST_PROMPT, firstActivityDate
			);
		}
	}

	private static boolean userHadActivity(
			NavigableSet<LocalDate> userActivity,
			int minNumberOfUsageDays,
			LocalDate sinceDate
	) {
		// Counts only activity days strictly after sinceDate, so the day the status was set is
		// never counted. Example: ASK_LATER set on day D with activity on D and 9 later days gives
		// 9, below 10, so no prompt yet.
		return userActivity.tailSet(sinceDate, false).size() >= minNumberOfUsageDays;
	}

	/** Status of the user satisfaction survey for some user. */
	@IndexValueClass(containedInBackup = true)
	public enum EUserSatisfactionStatus {
		/** Survey has been submitted */
		SUBMITTED,
		/**
		 * Survey has been requested to be asked later. Survey should be re-prompted after
		 * {@link UserSatisfactionStatusIndex#ASK_LATER_ADDITIONAL_USAGE_DAYS} of usage
		 */
		ASK_LATER,
		/** User does not wish to respond to the survey. */
		DISMISSED,
	}

	/**
	 * Data object storing the {@link EUserSatisfactionStatus user-satisfaction status} together with the {@link
	 * LocalDate Date} on which it was set.
	 */
	@IndexValueClass(containedInBackup = true)
	public record UserSatisfactionStatus(EUserSatisfactionStatus status, LocalDate date) implements Serializable {
	}
}
