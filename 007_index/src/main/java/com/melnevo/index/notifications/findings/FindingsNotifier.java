/*
 * Sends a findings notification mail to each user whose stored rules match the current commit.
 * initialize opens the global rule index, creates the mail helper and builds one mail body from
 * the server base URL. processRules then takes the activated triggers and finding churn list from
 * that helper, tests the user's rules and reuses the same body for every matched user, so only the
 * subject differs. The index and helper fields stay null until initialize runs, so processRules
 * and getAllNotificationEntries depend on it having run first.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.user.User;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.UserNotifierBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.user.UserAliasLookup;

import java.util.EnumSet;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Matches findings delta on the {@link FindingsNotificationRule}s of interested users.
 */
public class FindingsNotifier extends UserNotifierBase<FindingsNotificationRules> {

	private static final Logger LOGGER = LogManager.getLogger();

	private FindingsNotificationRuleIndex findingsNotificationRuleIndex;
	private FindingsNotificationMailHelper findingsNotificationMailHelper;
	/**
	 * Built once in initialize from the base URL and sent unchanged to every matched user, so it
	 * carries nothing user- or rule-specific.
	 */
	private String mailContent;

	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	protected void initialize() throws StorageException {
		this.findingsNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(FindingsNotificationRuleIndex.class);
		this.findingsNotificationMailHelper = new FindingsNotificationMailHelper(notificationContext);
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		this.mailContent = findingsNotificationMailHelper.buildMailContent(baseUrl);
	}

	@Override
	protected void processRules(User user, FindingsNotificationRules notificationRules) throws StorageException {
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = findingsNotificationMailHelper.getActivatedTriggers();
		FindingChurnList findingChurnList = findingsNotificationMailHelper.getFindingChurnList();
		String commitUserName = notificationContext.getCommitUserName();

		// Only the first matching rule is used, so a user gets at most one mail per call even if
		// several rules match, and the subject names that rule alone.
		Optional<FindingsNotificationRule> matchedRule = notificationRules.getRules().stream()
				.filter(rule -> rule.matches(notificationContext, commitUserName, activatedTriggers,
						findingChurnList)).findFirst();

		if (matchedRule.isPresent()) {
			String ruleName = matchedRule.get().getRuleName();
			String revision = notificationContext.getRepositoryLogEntry().getRevision();
			String subject = findingsNotificationMailHelper
					.buildSubject(notificationContext.getPrimaryPublicId(), ruleName, revision);

			LOGGER.debug("Notifying user {} with subject {} about rule {}", user, subject, ruleName);
			sendEmail(user, subject, mailContent);
		} else {
			LOGGER.info("No matching rules in FindingNotifier");
		}
	}

	@Override
	protected PairList<String, FindingsNotificationRules> getAllNotificationEntries() throws StorageException {
		// Reads every stored entry from the index opened in initialize.
		return findingsNotificationRuleIndex.getAllNotificationRules();
	}
}
