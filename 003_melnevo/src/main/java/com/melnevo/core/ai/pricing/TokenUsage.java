package com.melnevo.core.ai.pricing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Token consumption of a single AI request. {@link #inputTokens} are the fresh (non-cached) input tokens. The
 * {@link #inputTokensWrittenToCache} and {@link #inputTokensReadFromCache} are tracked separately, because they can be
 * billed at different prices than regular tokens.
 */
@IndexValueClass(containedInBackup = true)
public record TokenUsage(
		@JsonProperty("inputTokens") int inputTokens,

		@JsonProperty("outputTokens") int outputTokens,

		@JsonProperty("inputTokensWrittenToCache") int inputTokensWrittenToCache,

		@JsonProperty("inputTokensReadFromCache") int inputTokensReadFromCache) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All input tokens, i.e. fresh ones plus those written to or read from the cache. Used to look up the
	 * {@link PromptLengthTier} that applies to a request.
	 */
	public int overallInputTokens() {
		// The plain int sum can overflow for extremely large counts; tier selection relies on this
		// total.
		return inputTokens + inputTokensWrittenToCache + inputTokensReadFromCache;
	}

	/** Adds the token counts of both usages component-wise. */
	public TokenUsage plus(TokenUsage other) {
		// Component-wise sums keep the four kinds apart, so an accumulated usage can still be
		// priced per kind.
		return new TokenUsage(inputTokens + other.inputTokens, outputTokens + other.outputTokens,
				inputTokensWrittenToCache + other.inputTokensWrittenToCache,
				inputTokensReadFromCache + other.inputTokensReadFromCache);
	}
}
