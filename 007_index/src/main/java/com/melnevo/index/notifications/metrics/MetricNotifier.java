/*
 * Collects, for each user, every metric rule that belongs to one of the commit's projects and
 * whose threshold is violated, and sends that user one mail listing them all. initialize creates
 * the mail helper and opens the global rule index; both fields stay null until it runs.
 * processRules filters rules by project, evaluates the rest through
 * MetricNotificationRule.matches, and passes the violated ones with their violation info to the
 * mail helper for subject and body.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.core.user.User;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.UserNotifierBase;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Matches metric thresholds on the {@link MetricNotificationRule}s of interested users.
 */
public class MetricNotifier extends UserNotifierBase<MetricNotificationRules> {

	private static final Logger LOGGER = LogManager.getLogger();

	protected MetricNotificationRuleIndex metricNotificationRuleIndex;
	protected MetricNotificationMailHelper metricNotificationMailHelper;

	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	protected void initialize() throws StorageException {
		this.metricNotificationMailHelper = new MetricNotificationMailHelper(notificationContext);
		this.metricNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRuleIndex.class);
	}

	@Override
	protected void processRules(User user, MetricNotificationRules notificationRules) throws StorageException {
		List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo = new ArrayList<>();
		for (MetricNotificationRule metricNotificationRule : notificationRules.getRules()) {
			// Rules for other projects are skipped before any metric schema or value lookup is
			// made.
			if (!matchesProject(metricNotificationRule)) {
				continue;
			}
			addInfoOfValidRule(matchedRulesToInfo, metricNotificationRule);
		}

		// No mail is sent when no rule was violated, so a user with several violated rules still
		// receives exactly one mail.
		if (!matchedRulesToInfo.isEmpty()) {
			String subject = this.metricNotificationMailHelper.buildSubject();
			sendEmail(user, subject, this.metricNotificationMailHelper.buildContent(matchedRulesToInfo));
			LOGGER.debug("Notifying user {} with subject {} about metrics", user, subject);
		} else {
			LOGGER.info("No matching rules in MetricNotifier");
		}
	}

	/**
	 * An invalid rule, such as one naming an unknown metric, an unsupported value type or a
	 * threshold with fewer than two comma-separated parts, is logged and skipped so the user's
	 * remaining rules are still checked; a StorageException is not caught and propagates out of
	 * processRules.
	 */
	private void addInfoOfValidRule(List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo,
			MetricNotificationRule metricNotificationRule) throws StorageException {
		try {
			NotificationThresholdViolationInfo info = metricNotificationRule.matches(notificationContext);
			if (info.isViolated()) {
				matchedRulesToInfo.add(new MetricNotificationRuleToViolationInfo(metricNotificationRule, info));
			}
		} catch (InvalidNotificationRuleException e) {
			LOGGER.error("Encountered invalid notification rule: " + metricNotificationRule.getRuleName(), e);
		}
	}

	/**
	 * Compares the rule's project name with the string form of each public id in the context, e.g.
	 * a rule stored for project "core" is only checked when "core" is one of those ids; the mapped
	 * list is rebuilt for every rule.
	 */
	private boolean matchesProject(MetricNotificationRule metricNotificationRule) {
		return CollectionUtils.map(notificationContext.getPublicIds(), ProjectIdBase::toString)
				.contains(metricNotificationRule.getProjectName());
	}

	@Override
	protected PairList<String, MetricNotificationRules> getAllNotificationEntries() throws StorageException {
		return metricNotificationRuleIndex.getAllNotificationRules();
	}
}
