package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Contains the routing configuration, i.e. rules which map model parameters to a model name.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript

public class AiModelRouting implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String RULES_PROPERTY = "rules";

	@JsonProperty(RULES_PROPERTY)
	private final List<AIModelRoutingRule> rules;

	@JsonCreator
	public AiModelRouting(@JsonProperty(RULES_PROPERTY) List<AIModelRoutingRule> rules) {
		this.rules = rules;
	}

	/**
	 * Validates all rules. Returns {@code null} if all rules are valid, otherwise returns a description of the first
	 * problem found.
	 */
	public @Nullable String validate(Predicate<String> isModelAvailable) {
		// The reported index is one-based, e.g. a problem in rules.get(0) is reported as "Rule 1:
		// ...".
		for (int ruleIndex = 0; ruleIndex < rules.size(); ruleIndex++) {
			String validationResult = rules.get(ruleIndex).validate(isModelAvailable);
			if (validationResult != null) {
				return "Rule " + (ruleIndex + 1) + ": " + validationResult;
			}
		}
		return null;
	}

	/**
	 * Evaluates the rules in order and returns the {@link AIModelRoutingRule#getModelName()} of the first rule
	 * accepting the given task whose model is available. Returns {@link Optional#empty()} if there is no such rule.
	 *
	 * @param isModelAvailable predicate to check if a model name exists and is accessible. Returns true if the model
	 *                         is available, false otherwise.
	 */
	public Optional<String> evaluate(ModelParametersBase parameters, Predicate<String> isModelAvailable) {
		// Rules are tried in list order, so earlier rules take priority over later ones.
		for (AIModelRoutingRule rule : rules) {
			if (rule.accepts(parameters)) {
				// An accepting rule whose model is unavailable is skipped and evaluation falls
				// through to the next rule instead of stopping.
				if (isModelAvailable.test(rule.getModelName())) {
					return Optional.of(rule.getModelName());
				}
			}
		}
		return Optional.empty();
	}
}
