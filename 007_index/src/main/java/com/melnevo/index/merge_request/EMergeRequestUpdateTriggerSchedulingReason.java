package com.melnevo.index.merge_request;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents known job scheduling reasons for merge request updates. This is used to determine if an update was
 * triggered by a webhook or by a force vote.
 */
public enum EMergeRequestUpdateTriggerSchedulingReason {
	FORCE_VOTE("Re-vote for merge request '%s'.", Pattern.compile("Re-vote for merge request '(.+)'\\.")),
	WEBHOOK_RECEIVED("Received web hook for merge request '%s'.",
			Pattern.compile("Received web hook for merge request '(.+)'\\.")),
	/**
	 * OTHER matches anything, so it must stay last: fromString returns the first matching value in
	 * declaration order.
	 */
	OTHER("", Pattern.compile(".*"));

	/** A template for the reason string. */
	private final String template;
	/** A pattern that matches all reason strings that map to this enum value (in theory). */
	private final Pattern pattern;

	/**
	 * Null or empty reasons match no value and fall back to OTHER.
	 */
	static EMergeRequestUpdateTriggerSchedulingReason fromString(String reason) {
		return Arrays.stream(values()).filter(r -> r.matches(reason)).findFirst()
				.orElse(OTHER);
	}

	EMergeRequestUpdateTriggerSchedulingReason(String template, Pattern pattern) {
		this.template = template;
		this.pattern = pattern;
	}

	/**
	 * With OTHER the empty template yields an empty string and the id is ignored.
	 */
	public String format(long mergeRequestId) {
		return String.format(template, mergeRequestId);
	}

	private boolean matches(String reason) {
		if (StringUtils.isEmpty(reason)) {
			return false;
		}
		// Uses full-string matching, so extra text before or after the reason prevents a match.
		return pattern.matcher(reason).matches();
	}

}
