package com.melnevo.core.runtime.api.scheduling;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Reason why a scheduling job was triggered, e.g. generated from the web hook or commit hook that triggered the
 * external job.
 */
@NullMarked
@IndexValueClass
public record SchedulingReason(String reason) implements Serializable {

    /** Marker indicating that scheduling was issued cross-repository */
    private static final String CROSS_REPOSITORY_SUFFIX = " (cross-repository)";

    /** Checks that the reason is not empty. */
    public SchedulingReason {
        // Runs for every construction path, including deserialization of records, so no empty
        // reason can exist.
        CCSMAssert.isNotEmpty(reason, "reason");
    }

    @Override
    public String toString() {
        // Returns the bare text because aggregate groups and joins on this value.
        return reason;
    }

    /** Create a scheduling reason from the given string */
    public static SchedulingReason of(String reason) {
        return new SchedulingReason(reason);
    }

    /** Create a scheduling reason for the given web hook */
    public static SchedulingReason forWebhook(String webhookType) {
        return forWebhook(webhookType, false);
    }

    /**
     * Create a scheduling reason for the given web hook. If it was issued cross-repository, this is indicated in the
     * reason.
     */
    public static SchedulingReason forWebhook(String webhookType, boolean crossRepository) {
        CCSMAssert.isNotEmpty(webhookType, "webhookType");
        // Example: type "push" gives "Received web hook of type 'push'".
        String reason = "Received web hook of type '%s'".formatted(webhookType);
        if (crossRepository) {
            // The suffix appears after the quoted type, e.g. "... 'push' (cross-repository)".
            reason += CROSS_REPOSITORY_SUFFIX;
        }
        return new SchedulingReason(reason);
    }

    /** Create a scheduling reason for the given repository commit hook */
    public static SchedulingReason forCommitHook(String repository) {
        CCSMAssert.isNotEmpty(repository, "repository");
        return new SchedulingReason("Triggered via commit hook from repository '%s'".formatted(repository));
    }

    /** Aggregate a collection of scheduling reasons into a single combined one (separated by semicolons) */
    public static SchedulingReason aggregate(Collection<SchedulingReason> reasons) {
        // An empty collection would produce an empty joined string, which the constructor rejects
        // anyway.
        CCSMAssert.isNotEmpty(reasons, "reasons");
        // Identical reasons are merged with a count while keeping first-seen order. Example: A, B,
        // A gives "A (x2); B".
        String reason = reasons.stream()
                .map(SchedulingReason::toString)
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()))
                .entrySet()
                .stream()
                .map(entry -> entry.getValue() == 1 ? entry.getKey() : entry.getKey() + " (x" + entry.getValue() + ")")
                .collect(Collectors.joining("; "));
        return new SchedulingReason(reason);
    }

}
