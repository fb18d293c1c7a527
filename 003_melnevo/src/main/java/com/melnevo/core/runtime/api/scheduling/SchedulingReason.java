package com.melnevo.core.runtime.api.scheduling;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NullMarked;

/**
 * Describes the reason for scheduling something such as a job or trigger. It aggregates multiple reasons by
 * enumerating and counting them.
 */
@NullMarked
@IndexValueClass
public record SchedulingReason(String reason) implements Serializable {

	private static final String CROSS_REPOSITORY_SUFFIX = " (cross-repository)";

	/**
	 * Empty reasons are rejected here, so every factory below yields a non-empty reason.
	 */
	public SchedulingReason {
		CCSMAssert.isNotEmpty(reason, "reason");
	}

	@Override
	public String toString() {
		return reason;
	}

	/**
	 * Creates a reason from the given, human-readable string.
	 */
	public static SchedulingReason of(String reason) {
		return new SchedulingReason(reason);
	}

	/**
	 * Creates a reason from the given, human-readable string.
	 */
	public static SchedulingReason of(@PrintFormat String reasonFormat, Object... args) {
		// The format string is expanded with String.formatted, so a mismatched argument list
		// throws at runtime.
		return new SchedulingReason(reasonFormat.formatted(args));
	}

	/**
	 * Creates a reason from a web hook that was received of the given type.
	 *
	 * @param webhookType A human-readable string identifying the type of web hook.
	 */
	public static SchedulingReason forWebhook(String webhookType) {
		return forWebhook(webhookType, false);
	}

	/**
	 * Creates a reason from a web hook that was received of the given type.
	 *
	 * @param webhookType        A human-readable string identifying the type of web hook.
	 * @param isCrossRepoPushHook Whether the push was done via a cross-repository hook
	 */
	public static SchedulingReason forWebhook(String webhookType, boolean isCrossRepoPushHook) {
		CCSMAssert.isNotEmpty(webhookType, "webhookType");
		String reason = "Received web hook of type '%s'".formatted(webhookType);
		if (isCrossRepoPushHook) {
			// The suffix is appended after formatting so it cannot be confused with the webhook
			// type.
			reason += CROSS_REPOSITORY_SUFFIX;
		}
		return new SchedulingReason(reason);
	}

	/**
	 * Creates a reason from a commit hook referring to a component or project
	 */
	public static SchedulingReason forCommitHook(String repository) {
		CCSMAssert.isNotEmpty(repository, "repository");
		return new SchedulingReason("Triggered via commit hook from repository '%s'".formatted(repository));
	}

	/**
	 * Aggregates the given reasons by counting each unique reason.
	 */
	public static SchedulingReason aggregate(Collection<SchedulingReason> reasons) {
		// An empty collection is rejected, since joining nothing would give an empty, invalid
		// reason.
		CCSMAssert.isNotEmpty(reasons, "reasons");
		// Grouping into a LinkedHashMap keeps the order in which each distinct reason first
		// appears; duplicates get a count, e.g. reasons A, B, A become "A (x2); B".
		String reason = reasons.stream()
				.map(SchedulingReason::toString)
				.collect(Collectors.groupingBy(
						Function.identity(),
						LinkedHashMap::new,
						Collectors.counting()))
				.entrySet()
				.stream()
				.map(entry -> entry.getValue() == 1
						? entry.getKey()
						: entry.getKey() + " (x" + entry.getValue() + ")")
				.collect(java.util.stream.Collectors.joining("; "));
		return new SchedulingReason(reason);
	}
}
