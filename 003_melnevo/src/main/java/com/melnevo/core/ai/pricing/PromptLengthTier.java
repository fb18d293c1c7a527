package com.melnevo.core.ai.pricing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.stream.Stream;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * One pricing tier of a {@link ModelPricingRule}: a prompt-length range with a distinct token price. Defines the prices in
 * USD per one million (1M) tokens for the four fields of {@link TokenUsage}. Tiers are evaluated in order so that the
 * first tier whose upper token bound is {@code >=} the actual input token count wins. The last tier has no upper bound
 * ({@code maxInputTokens == null}). Providers without prompt-length-dependent pricing use a single tier with
 * {@code maxInputTokens == null}.
 *
 * @param maxInputTokens Upper bound on the <b>overall</b> input token count (fresh input plus tokens written to and read
 *                       from the cache) that this tier accommodates, or {@code null} for the unbounded last tier.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public record PromptLengthTier(
		@JsonProperty("maxInputTokens") @Nullable Integer maxInputTokens,

		@JsonProperty("inputTokenPricePerMillion") double inputTokenPricePerMillion,

		@JsonProperty("outputTokenPricePerMillion") double outputTokenPricePerMillion,

		@JsonProperty("inputTokenCacheWritePricePerMillion") double inputTokenCacheWritePricePerMillion,

		@JsonProperty("inputTokenCacheReadPricePerMillion") double inputTokenCacheReadPricePerMillion) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the given overall input token count falls within this tier's upper bound. */
	public boolean acceptsInputTokens(int overallInputTokens) {
		// The bound is inclusive: with maxInputTokens 200000, exactly 200000 tokens still fall in
		// this tier.
		return maxInputTokens == null || overallInputTokens <= maxInputTokens;
	}

	/**
	 * Returns a human-readable error message if this tier is invalid, or {@code null} if it is valid.
	 */
	public @Nullable String validate() {
		// Zero is rejected as well as negatives, because a tier with bound 0 would only accept
		// requests with no input at all.
		if (maxInputTokens != null && maxInputTokens <= 0) {
			return "Tier upper bound must be positive.";
		}
		if (Stream.of(inputTokenPricePerMillion, outputTokenPricePerMillion, inputTokenCacheWritePricePerMillion,
				inputTokenCacheReadPricePerMillion).anyMatch(price -> price < 0)) {
			return "Token prices must not be negative.";
		}
		return null;
	}

	/** Computes the dollar cost of the given token usage at this tier's prices. */
	public double computeCost(TokenUsage usage) {
		// Prices are per million tokens, hence the division. For example, 2000 input tokens at 3.0
		// plus 500 output tokens at 15.0 gives (6000 + 7500) / 1E06 = 0.0135 dollars.
		return (inputTokenPricePerMillion * usage.inputTokens()
				+ outputTokenPricePerMillion * usage.outputTokens()
				+ inputTokenCacheWritePricePerMillion * usage.inputTokensWrittenToCache()
				+ inputTokenCacheReadPricePerMillion * usage.inputTokensReadFromCache()) / 1E06;
	}
}
