/*
 * Loads the project notification rules from a global index, checks each rule against the
 * notification context, and mails the rule's recipients when the rule reports a violation.
 * checkRulesAndNotify passes every rule through safelyMatchRule, which catches the failures of one
 * rule so the remaining rules are still checked. On a match, sendMails collects recipients from
 * named users and from user groups through the alias lookup held by NotifierBase. It skips unknown
 * users and users with no email address. It then hands a subject and HTML body built by
 * ProjectNotificationMailHelper to the context's mail utilities, logging mail failures instead of
 * rethrowing them.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Notifier that is dedicated to a given {@link NotificationContext} and runs the {@link ProjectNotificationRule}
 * checks.
 */
public class ProjectNotifier extends NotifierBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		// The base class keeps the context and the alias lookup; the methods below read them as
		// notificationContext and userAliasLookup.
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Rules are read from a global index opened through the context's global storage system,
		// not from a project store.
		ProjectNotificationRuleIndex projectNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRuleIndex.class);

		LOGGER.info("Start matching project notification rules.");

		List<ProjectNotificationRule> rules = new ArrayList<>();
		// When no rule set is stored, the list stays empty, so the loop does nothing and only the
		// two log lines are written.
		if (projectNotificationRuleIndex.getNotificationRules().isPresent()) {
			rules.addAll(projectNotificationRuleIndex.getNotificationRules().get().getRules());
		}

		for (ProjectNotificationRule rule : rules) {
			// Each rule is wrapped, so an exception from one rule is logged and the loop goes on
			// with the next.
			safelyMatchRule(rule);
		}

		LOGGER.info("Finished matching project notification rules.");
	}

	/**
	 * Check whether the given rule matches and log appropriate warnings and errors.
	 */
	private void safelyMatchRule(ProjectNotificationRule rule) {
		try {
			matchRule(rule);
		} catch (InvalidNotificationRuleException e) {
			// Invalid rules are logged as warnings and storage or threshold configuration failures
			// as errors; neither is rethrown, so checkRulesAndNotify throws StorageException only
			// from opening or reading the rule index.
			LOGGER.warn("Encountered invalid project notification rule '" + rule.getRuleName() + "'.", e);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			LOGGER.error("Encountered exception, when processing notification rule '" + rule.getRuleName() + "'.", e);
		}
	}

	/**
	 * Check whether the given rule matches for the given configuration.
	 */
	private void matchRule(ProjectNotificationRule rule)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		NotificationThresholdViolationInfo info = rule.matches(notificationContext);

		LOGGER.debug("Rule '{}' match result: {}", rule.getRuleName(), info);
		// Every result other than NO_MATCH takes the same mail path, and the info is passed along
		// so the mail helper can describe the violation.
		if (info.getResult() != ENotificationThresholdViolationResult.NO_MATCH) {
			sendMails(rule, info);
		}
	}

	/**
	 * Send the mails for the given notification rule, based on the project index/store.
	 */
	private void sendMails(ProjectNotificationRule rule, NotificationThresholdViolationInfo info)
			throws StorageException {
		// Users are gathered first and turned into addresses afterwards, so the address set merges
		// identical addresses, for example of a user named both directly and through a group.
		Set<User> recipients = getRecipientUsers(rule);
		Set<String> recipientEmailAddresses = getEmailAddressesFromUsers(recipients);

		ProjectNotificationMailHelper builder = new ProjectNotificationMailHelper(notificationContext, rule, info);
		try {
			String subject = builder.buildSubject();
			String content = builder.buildContent();

			LOGGER.debug("Sending mail with subject {} to recipients: {}", subject, recipientEmailAddresses);
			notificationContext.getMailUtils().sendHtmlMail(recipientEmailAddresses, subject, content,
					notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			LOGGER.error("Email sending failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Get the recipient users of the given rule.
	 */
	private Set<User> getRecipientUsers(ProjectNotificationRule rule) throws StorageException {
		Set<User> recipients = new HashSet<>();
		List<String> recipientUsernames = rule.getRecipientUsers();

		// Directly named users are added first, then the members of each recipient group, all
		// through the same filtering.
		addEmailUsersToSet(recipientUsernames, recipients);

		List<String> recipientGroups = rule.getRecipientGroups();
		for (String group : recipientGroups) {
			UserGroup userGroup = notificationContext.getUserGroupIndex().getUserGroup(group);
			// Group members are passed by name and go through the same alias resolution and email
			// check as directly named users.
			addEmailUsersToSet(userGroup.getUserNames(), recipients);
		}
		return recipients;
	}

	/**
	 * For each user with an email address add them to the target set.
	 */
	private void addEmailUsersToSet(Collection<String> usernames, Set<User> recipients) {
		for (String username : usernames) {
			Optional<User> user = userAliasLookup.resolveUser(username);
			// Unknown names and users without an address are logged and skipped, so one bad entry
			// does not block mail to the other recipients.
			if (user.isEmpty()) {
				LOGGER.warn("Unknown notification user " + username);
				continue;
			}
			if (StringUtils.isEmpty(user.get().getEmailAddress())) {
				LOGGER.warn("Notification user " + username + " has no email address");
				continue;
			}

			recipients.add(user.get());
		}
	}

	/**
	 * Extracts all available email addresses from the given collection of user objects
	 */
	private static Set<String> getEmailAddressesFromUsers(Set<User> users) {
		// addEmailUsersToSet only admits users with a non-empty address, so every address
		// collected here is non-empty.
		Set<String> emailAddresses = new HashSet<>();
		for (User user : users) {
			emailAddresses.add(user.getEmailAddress());
		}
		return emailAddresses;
	}
}
