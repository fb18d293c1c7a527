package com.melnevo.core.user;

import java.io.Serializable;
import java.time.LocalDate;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The user index tracks all user satisfaction statuses.
 */
@Index(name = "user-satisfaction-status",
		options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class UserSatisfactionStatusIndex implements IGlobalIndex {

	/**
	 * The interval in days at which a user is initially prompted to provide
	 * feedback.
	 */
	private static final int INITIAL_PROMPT_INTERVAL_DAYS = 30;

	/**
	 * The interval in days after which a user is re-prompted if they opted to
	 * be asked later.
	 */
	private static final int ASK_LATER_INTERVAL_DAYS = 7;

	/**
	 * The interval in days after which a user is re-prompted if they opted to
	 * provide feedback already.
	 */
	private static final int RE_PROMPT_AFTER_FEEDBACK_INTERVAL_DAYS = 180;

	/** The index storing user satisfaction statuses. */
	private final ValueIndex<UserSatisfactionStatus> delegate;

	/** Constructor */
	public UserSatisfactionStatusIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Sets the user satisfaction status for the given user.
	 */
	public void setUserSatisfactionStatus(String username,
			EUserSatisfactionStatus status, LocalDate date)
			throws StorageException {
		delegate.setValue(username,
				new UserSatisfactionStatus(status, date));
	}

	/**
	 * Returns the user satisfaction status for the given user, or null if not set.
	 */
	public @Nullable UserSatisfactionStatus getUserSatisfactionStatus(String username) throws StorageException {
		return delegate.getValue(username);
	}

	/**
	 * Returns all user satisfaction statuses.
	 */
	public PairList<String, UserSatisfactionStatus> getAllUserSatisfactionStatuses() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * @return whether the user should be prompted for customer satisfaction feedback
	 */
	public boolean shouldPromptUserForFeedback(String username) throws StorageException {
		UserSatisfactionStatus userSatisfactionStatus = getUserSatisfactionStatus(username);
		if (userSatisfactionStatus == null) {
			// The first call records INITIAL_USAGE with today's date and never prompts, so the
			// first prompt comes at least 30 days later.
			setUserSatisfactionStatus(username, EUserSatisfactionStatus.INITIAL_USAGE,
					DateTimeUtils.zonedNow().toLocalDate());
			return false;
		}

		// The status is recorded before this check, so users are tracked even while the dialog is
		// disabled.
		if (!EFeatureToggle.ENABLE_CUSTOMER_SATISFACTION_DIALOG.isEnabled()) {
			return false;
		}

		return switch (userSatisfactionStatus.status) {
			case INITIAL_USAGE -> shouldPromptUserForFeedback(userSatisfactionStatus.date,
					INITIAL_PROMPT_INTERVAL_DAYS);
			case ASK_LATER -> shouldPromptUserForFeedback(userSatisfactionStatus.date, ASK_LATER_INTERVAL_DAYS);
			case SUBMITTED -> shouldPromptUserForFeedback(userSatisfactionStatus.date,
					RE_PROMPT_AFTER_FEEDBACK_INTERVAL_DAYS);
			// Dismissing is final; the user is never prompted again.
			case DISMISSED -> false;
		};
	}

	private static boolean shouldPromptUserForFeedback(LocalDate lastPromptedDate, int promptIntervalDay) {
		// Strictly after: with a date of the 1st and 7 days, the prompt first appears on the 9th,
		// not the 8th.
		return DateTimeUtils.zonedNow().toLocalDate()
				.isAfter(lastPromptedDate.plusDays(promptIntervalDay));
	}

	/**
	 * Removes the user satisfaction status for the given user.
	 */
	public void removeUserSatisfactionStatus(String username) throws StorageException {
		delegate.removeValue(username);
	}

	/**
	 * The possible user satisfaction statuses.
	 */
	@IndexValueClass(containedInBackup = true)
	public enum EUserSatisfactionStatus {
		SUBMITTED,
		ASK_LATER,
		DISMISSED,

		/**
		 * A synthetic status used when the status is initially created. It
		 * triggers a delayed prompt similar to when the user clicks "ask later" in
		 * the prompt dialog.
		 */
		INITIAL_USAGE
	}

	/**
	 * Contains the user satisfaction status and the date it was set.
	 */
	@IndexValueClass(containedInBackup = true)
	public record UserSatisfactionStatus(EUserSatisfactionStatus status, LocalDate date) implements Serializable {
	}
}
