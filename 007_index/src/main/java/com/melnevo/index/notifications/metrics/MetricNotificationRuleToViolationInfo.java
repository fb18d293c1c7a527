/*
 * Pairs a metric rule with the threshold check result it produced. MetricNotifier creates one only
 * for violated results, and MetricNotificationMailHelper reads both parts to render one list item
 * of the mail.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

/**
 * Encapsulates a {@link MetricNotificationRule} together with a
 * {@link NotificationThresholdViolationInfo}.
 */
public class MetricNotificationRuleToViolationInfo {

	private final MetricNotificationRule rule;

	private final NotificationThresholdViolationInfo thresholdViolationInfo;

	public MetricNotificationRuleToViolationInfo(MetricNotificationRule rule,
			NotificationThresholdViolationInfo thresholdViolationInfo) {
		this.rule = rule;
		this.thresholdViolationInfo = thresholdViolationInfo;
	}

	public MetricNotificationRule getRule() {
		return rule;
	}

	public NotificationThresholdViolationInfo getInfo() {
		return thresholdViolationInfo;
	}
}
