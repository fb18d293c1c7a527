package com.melnevo.index.notifications;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This certain class for use with {@link NotificationRuleIndexBase}. This way iterating through all rules and checking
 * using the interface methods is possible while using different kind of notification values.
 * 
 * @param <T>
 *            Type of the {@link INotificationRule} which is given in the subtype.
 */
@IndexValueClass(containedInBackup = true)
public interface INotificationRules<T extends INotificationRule> {

	/** Returns all rules */
	UnmodifiableList<T> getRules();
}
