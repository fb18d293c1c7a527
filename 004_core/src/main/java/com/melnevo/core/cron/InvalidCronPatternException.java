/*
 * Checked exception thrown by CronExpression.parse when a macro is unknown or the cron parser
 * rejects the stripped text, keeping that pattern and prefixing it to the message.
 */
package com.melnevo.core.cron;

public class InvalidCronPatternException extends Exception {

	private static final long serialVersionUID = 1;

	/** The pattern that the exception is about */
	private final String pattern;

	InvalidCronPatternException(String pattern, String message) {
		super(buildMessage(pattern, message));
		this.pattern = pattern;
	}

	InvalidCronPatternException(String pattern, Throwable cause) {
		// The cause's own message is reused, so a cause without a message yields a text ending in
		// ": null".
		super(buildMessage(pattern, cause.getMessage()), cause);
		this.pattern = pattern;
	}

	private static String buildMessage(String pattern, String message) {
		return "Invalid cron pattern '%s': %s".formatted(pattern, message);
	}

	/** @return The invalid cron pattern. */
	public String getPattern() {
		return pattern;
	}
}
