package com.melnevo.core.ai.pricing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Maps AI model names to their token prices. The first {@link ModelPricingRule} matching a model name is used, and within
 * it the first tier whose upper bound accommodates the overall input token count.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiModelPricing implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PRICING_RULES_PROPERTY = "pricingRules";

	/** Ordered list of pricing rules; the first rule whose pattern matches a model name wins. */
	@JsonProperty(PRICING_RULES_PROPERTY)
	private final List<ModelPricingRule> pricingRules;

	@JsonCreator
	public AiModelPricing(@JsonProperty(PRICING_RULES_PROPERTY) List<ModelPricingRule> pricingRules) {
		this.pricingRules = pricingRules;
	}

	/**
	 * Computes the dollar cost of a request for the given model. Returns {@code 0.0} if no pricing rule matches the
	 * model name or if the matching rule defines no tiers.
	 */
	public double computeCost(String modelName, TokenUsage usage) {
		// Rules are tried in list order, so a broad pattern placed before a narrower one shadows
		// it; a rule without tiers never matches, so the search falls through to the next rule.
		Optional<ModelPricingRule> rule = pricingRules.stream().filter(pattern -> pattern.matches(modelName))
				.findFirst();
		if (rule.isEmpty()) {
			return 0.0;
		}

		// Tiers are keyed on overall input, cache reads and writes included, not on fresh input
		// alone.
		PromptLengthTier tier = rule.get().selectTier(usage.overallInputTokens());
		// Every token kind is priced at the one selected tier, so crossing a tier bound reprices
		// the whole request, not just the excess.
		return tier.computeCost(usage);
	}

	/**
	 * Returns a human-readable error message if any of the contained pricing rules is invalid, or {@code null} if the
	 * pricing is valid.
	 */
	public @Nullable String validate() {
		// Stops at the first invalid rule; the reported number is one-based to match how users
		// count entries.
		for (int i = 0; i < pricingRules.size(); i++) {
			String error = pricingRules.get(i).validate();
			if (error != null) {
				return "Model pricing rule " + (i + 1) + ": " + error;
			}
		}
		return null;
	}
}
