package com.melnevo.core.ai.pricing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A single entry of the AI model pricing configuration: an LLM model-name pattern together with the prompt-length
 * {@link #tiers} that each define token prices for requests whose input stays below an upper token bound. Entries are
 * evaluated in order against a requested model name, whose matching is performed in {@link #matches(String)}.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class ModelPricingRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String MODEL_NAME_REGEX_PROPERTY = "modelNameRegex";

	private static final String TIERS_PROPERTY = "tiers";

	/**
	 * A regular expression that defines which requested model name corresponds to this entry. Several aliases (e.g.
	 * {@code "azure.gpt-4o-.*"}) can be expressed as one pattern here.
	 */
	@JsonProperty(MODEL_NAME_REGEX_PROPERTY)
	private final String modelNameRegex;

	/** Ordered list of prompt-length tiers; the first tier whose {@code maxInputTokens} is {@code >=} the actual input wins. */
	@JsonProperty(TIERS_PROPERTY)
	private final List<PromptLengthTier> tiers;

	/** Cached compiled {@link #modelNameRegex}. Lazily initialised in {@link #matches(String)}. */
	private transient @Nullable Pattern cachedModelNamePattern;

	@JsonCreator
	public ModelPricingRule(@JsonProperty(MODEL_NAME_REGEX_PROPERTY) String modelNameRegex,
							@JsonProperty(TIERS_PROPERTY) List<PromptLengthTier> tiers) {
		this.modelNameRegex = modelNameRegex;
		this.tiers = tiers;
	}

	/**
	 * Whether the requested {@code modelName} corresponds to this entry. Defined as a full match against
	 * {@link #modelNameRegex}, so aliases are expressed as alternatives or wildcards (e.g.
	 * {@code "(gpt-4o|azure\.gpt-4o-.*)"}). An entry without tiers never matches because it could not price the model.
	 */
	public boolean matches(String modelName) {
		// The pattern is compiled on first use, so an invalid regex only surfaces here as a
		// PatternSyntaxException unless validate() ran first.
		if (cachedModelNamePattern == null) {
			// The field is transient, so after deserialization it is null again and gets
			// recompiled on the next call.
			cachedModelNamePattern = Pattern.compile(modelNameRegex);
		}

		// Full match: "gpt-4o" does not match "gpt-4o-mini" unless the regex allows a suffix.
		return cachedModelNamePattern.matcher(modelName).matches() && !tiers.isEmpty();
	}

	/** Selects the first tier whose upper bound accommodates the given overall input token count. */
	public PromptLengthTier selectTier(int overallInputTokens) {
		// Throws NoSuchElementException if no tier accepts the count; a validated rule cannot
		// throw, because its last tier is unbounded and accepts any count.
		return tiers.stream().filter(tier -> tier.acceptsInputTokens(overallInputTokens)).findFirst().orElseThrow();
	}

	/**
	 * Returns a human-readable error message if this pricing rule is invalid, or {@code null} if it is valid. This covers the
	 * model-name pattern as well as the tiers, which must be ordered by strictly ascending upper bound, only the last tier
	 * being unbounded.
	 */
	public @Nullable String validate() {
		if (StringUtils.isEmpty(modelNameRegex)) {
			return "Model name regex is empty.";
		}

		try {
			// Compiled only to detect syntax errors; the result is discarded and the cache is left
			// to matches().
			Pattern.compile(modelNameRegex);
		} catch (PatternSyntaxException e) {
			return "Invalid model name regex '" + modelNameRegex + "': " + e.getMessage();
		}

		return validateTiers();
	}

	private @Nullable String validateTiers() {
		if (tiers.isEmpty()) {
			return "At least one prompt-length tier is required.";
		}

		// Holds the bound of the previous bounded tier; it starts null so the first tier has
		// nothing to compare against.
		Integer previousBound = null;
		for (int i = 0; i < tiers.size(); i++) {
			PromptLengthTier tier = tiers.get(i);
			String tierError = tier.validate();
			if (tierError != null) {
				return "Tier " + (i + 1) + ": " + tierError;
			}

			Integer bound = tier.maxInputTokens();
			boolean isLastTier = i == tiers.size() - 1;
			// The unbounded last tier guarantees selectTier always finds a tier.
			if (isLastTier) {
				if (bound != null) {
					return "The last prompt-length tier must be unbounded (no upper bound).";
				}
			} else if (bound == null) {
				return "Only the last prompt-length tier may be unbounded.";
			} else {
				// Equal bounds are rejected too, since the second tier could never be selected.
				// For example, bounds 200000 then 200000 fail, while 128000 then 200000 pass.
				if (previousBound != null && bound <= previousBound) {
					return "Prompt-length tiers must be ordered by strictly ascending upper bound.";
				}
				previousBound = bound;
			}
		}
		return null;
	}
}
