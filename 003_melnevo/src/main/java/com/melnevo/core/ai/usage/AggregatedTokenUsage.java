package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Sum of token usage counters, aggregated over one or more calls. */
@IndexValueClass(containedInBackup = true)
public record AggregatedTokenUsage(
		long inputTokens,
		long outputTokens,
		long inputTokensWrittenToCache,
		long inputTokensReadFromCache) implements Serializable {

	/**
	 * The record is Java-serialized into backups, so changing its components needs this version
	 * bumped.
	 */
	private static final long serialVersionUID = 1L;

	/** A usage with all counters at zero. */
	public static final AggregatedTokenUsage ZERO = new AggregatedTokenUsage(0, 0, 0, 0);

	/** Returns a new usage whose counters are the sums of this usage's and the given one's. */
	public AggregatedTokenUsage plus(TokenUsage other) {
		// Each counter is summed as a long with no overflow check. Returns a new instance, so ZERO
		// and other shared values stay unchanged.
		return new AggregatedTokenUsage(
				inputTokens + other.inputTokens(),
				outputTokens + other.outputTokens(),
				inputTokensWrittenToCache + other.inputTokensWrittenToCache(),
				inputTokensReadFromCache + other.inputTokensReadFromCache());
	}

	/** Returns a new usage whose counters are the sums of this usage's and the given one's. */
	public AggregatedTokenUsage plus(AggregatedTokenUsage other) {
		// Same rule as the TokenUsage overload. Summing is order-independent, so the entries of a
		// day can be merged in any order.
		return new AggregatedTokenUsage(
				inputTokens + other.inputTokens,
				outputTokens + other.outputTokens,
				inputTokensWrittenToCache + other.inputTokensWrittenToCache,
				inputTokensReadFromCache + other.inputTokensReadFromCache);
	}

}
