package com.melnevo.index.notifications;

/**
 * Indicates that a given notification rule is invalid/broken and cannot be processed.
 */
public class InvalidNotificationRuleException extends Exception {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		super(buildMessage(rule, message));
	}

	/** Constructor */
	public InvalidNotificationRuleException(INotificationRule rule, String message, Throwable cause) {
		super(buildMessage(rule, message), cause);
	}

	/** Builds the exception message from the given rule and message */
	private static String buildMessage(INotificationRule rule, String message) {
		// The result has the form "<message> (Rule: <rule name>)". The rule must not be null,
		// because getRuleName is called on it.
		StringBuilder builder = new StringBuilder();
		builder.append(message);
		builder.append(" (Rule: ");
		builder.append(rule.getRuleName());
		builder.append(")");
		return builder.toString();
	}
}
