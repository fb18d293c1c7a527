/*
 * Holds the findings notification rules as a single index value, written by Jackson under the JSON
 * key "rules" and by Java serialization for backups.
 */
package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The DTO of notification rules of type {@link FindingsNotificationRule}
 */
@IndexValueClass(containedInBackup = true)
public class FindingsNotificationRules implements INotificationRules<FindingsNotificationRule>, Serializable {

	/** Rules are backed up. */
	private static final long serialVersionUID = 1L;

	/** Set of rules. */
	@JsonProperty("rules")
	private final List<FindingsNotificationRule> rules = new ArrayList<>();

	@Override
	public UnmodifiableList<FindingsNotificationRule> getRules() {
		// Callers get the rules wrapped as unmodifiable, so they cannot add or remove rules
		// through the returned list.
		return CollectionUtils.asUnmodifiable(rules);
	}
}
