package com.melnevo.index.merge_request;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helpers to encode and decode different reasons for enqueuing an
 * update-triggered vote for an MR: How the reason is generated and how it is
 * parsed (which must match how it is generated).
 */
public enum EMergeRequestUpdateTriggerSchedulingReason {
	FORCE_VOTE("Re-vote for merge request '%s'.",
			Pattern.compile("Re-vote for merge request '(.+)'\\.")),

	WEBHOOK_RECEIVED("Received web hook for merge request '%s'.",
			Pattern.compile("Received web hook for merge request '(.+)'\\.")),

	POSTPONED_VOTE("Consume postponed vote for merge request '%s'.",
			Pattern.compile("Consume postponed vote for merge request '(.+)'\\.")),

	/**
	 * OTHER must stay last: its pattern matches anything, so a constant after it could never be
	 * chosen.
	 */
	OTHER("", Pattern.compile(".*")),
	;

	/** Format template taking the merge request ID as its only parameter. */
	private final String template;

	private final Pattern pattern;

	/**
	 * Reasons are tried in declaration order and the first match wins. A null or empty string
	 * never matches, so it maps to OTHER.
	 */
	static EMergeRequestUpdateTriggerSchedulingReason fromString(@Nullable String reasonString) {
		return Arrays.stream(values()).filter(reason -> reason.matches(reasonString)).findFirst()
				.orElse(OTHER);
	}

	EMergeRequestUpdateTriggerSchedulingReason(String template, Pattern pattern) {
		this.template = template;
		this.pattern = pattern;
	}

	public String format(long mergeRequestId) {
		// The id fills the single %s placeholder as a decimal number, e.g. 42 gives "Re-vote for
		// merge request '42'.".
		return String.format(template, mergeRequestId);
	}

	private boolean matches(String reasonString) {
		if (StringUtils.isEmpty(reasonString)) {
			return false;
		}
		return pattern.matcher(reasonString).matches();
	}

}
