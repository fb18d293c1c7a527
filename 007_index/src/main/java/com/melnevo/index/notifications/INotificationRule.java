package com.melnevo.index.notifications;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Defines what a notification rule looks like. This is of course very rudimentary since it's intended to be used as a
 * general rule. Since it defines which messages should be sent, the core just retrieves the name of the rule which
 * should be part of the sent mail notification.
 */
@IndexValueClass(containedInBackup = true)
public interface INotificationRule {

	/** Returns the associated rule name */
	String getRuleName();

}
