package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The indexed value type which manages a user's {@link MetricNotificationRule} rules for a Melnevo project.
 */
@IndexValueClass(containedInBackup = true)
public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	/**
	 * Rules keep their insertion order, which is the order they are checked in and listed in the
	 * mail.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The list of configured rules.
	 */
	@JsonProperty("rules")
	private final List<MetricNotificationRule> rules = new ArrayList<>();

	/**
	 * Adds a rule to this notification rules.
	 */
	void addRule(MetricNotificationRule rule) {
		// Package-private, so rules can be added only from within this package.
		this.rules.add(rule);
	}

	@Override
	public UnmodifiableList<MetricNotificationRule> getRules() {
		// Callers get a read-only view, so rules cannot be changed through it.
		return CollectionUtils.asUnmodifiable(rules);
	}
}
