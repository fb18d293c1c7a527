package com.melnevo.index.notifications;

import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class to notify users about some topic which is subject of a particular
 * assignment. The assignment can be any kind of matching objects. Most often a
 * pattern which matches to the path of a file or a committer name. The rules
 * can be notifications about findings, protected paths and folder. Or metric
 * violations (or better improvements).
 */
public abstract class UserNotifierBase<T extends INotificationRules<?>> extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	protected UserNotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	public void checkRulesAndNotify() throws StorageException {
		// initialize must run before entries are read, since subclasses prepare their rule data
		// there.
		initialize();
		sendMailsToQualifyingUsers();
	}

	/**
	 * Iterates over all users which have rules which match the development on this
	 * revision. Sends a mail for each user and applicable rules.
	 */
	private void sendMailsToQualifyingUsers() throws StorageException {
		PairList<String, T> allNotificationEntries = getAllNotificationEntries();
		for (int i = 0; i < allNotificationEntries.size(); i++) {

			String username = allNotificationEntries.getFirst(i);
			// The stored name may be an alias; names that cannot be resolved to a user are skipped
			// with a debug log.
			Optional<User> user = userAliasLookup.resolveUser(username);
			if (user.isEmpty()) {
				LOGGER.debug("User with username {} not found", username);
			} else {
				PublicProjectId projectId = notificationContext.getPrimaryPublicId();
				// Rules of users who cannot read the project are never processed, so no mail leaks
				// project data to them.
				if (!mayAccessProject(user.get(), projectId)) {
					LOGGER.debug(
							"Excluding user {} from notifications about project {} due to missing access rights", user,
							projectId);
				} else {
					processRules(user.get(), allNotificationEntries.getSecond(i));
				}
			}
		}
	}

	/** Processes all rules for the given user. */
	protected abstract void processRules(User user, T rules) throws StorageException;

	/**
	 * Returns pairs consisting of user names and their corresponding notification
	 * rules.
	 */
	protected abstract PairList<String, T> getAllNotificationEntries() throws StorageException;

	/** Initializes the class before starting the notifier. */
	protected abstract void initialize() throws StorageException;
}
