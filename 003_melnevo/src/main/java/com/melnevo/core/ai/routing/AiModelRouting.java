package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Rules that determine the models for a given AI request based on the current request context.
 * <p>
 * The rules form a routing-table, i.e. for each request the {@link AiModelRouting#rules} are evaluated
 * in the specified order and for the first applicable rule the models are determined.
 * If no rule applies, the result is no model at all.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class AiModelRouting implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private final List<AIModelRoutingRule> rules;

    @JsonCreator
    public AiModelRouting(@JsonProperty List<AIModelRoutingRule> rules) {
        this.rules = rules;
    }

    /**
     * Validates all rules. The first rule that fails validation is reported, including the index of the problematic rule.
     *
     * @param isModelAvailable Determines whether a model name is valid, i.e. the model is known to Melnevo.
     * @return an error message for display or {@code null} if no rule has a problem.
     */
    public @Nullable String validate(Predicate<String> isModelAvailable) {
        // Rules are reported one-based to match the display.
        for (int ruleIndex = 0; ruleIndex < rules.size(); ruleIndex++) {
            String validationResult = rules.get(ruleIndex).validate(isModelAvailable);
            if (validationResult != null) {
                return "Rule " + (ruleIndex + 1) + ": " + validationResult;
            }
        }
        return null;
    }

    /**
     * Evaluates the {@link #rules} for the given request {@code parameters}.
     * The first applicable rule that uses no model or resolves to available models determines the models.
     *
     * @param isModelAvailable Determines whether a model name is valid, i.e. the model is known to Melnevo.
     *                         If a rule determines (a list of) models, of which none is available,
     *                         the next rule is evaluated.
     * @return the models to use for the request or an empty list if the applicable rule does not use any
     * model; or if no rule yields an available model as a fallback.
     */
    public List<String> evaluate(ModelParametersBase parameters, Predicate<String> isModelAvailable) {
        for (AIModelRoutingRule rule : rules) {
            if (!rule.accepts(parameters)) {
                continue;
            }
            // A matching no-model rule stops evaluation; later rules are not tried.
            if (rule.isNoModelRule()) {
                return List.of();
            }
            List<String> models = rule.resolveModels(isModelAvailable);
            // An accepted rule with no available model falls through to the next rule.
            if (!models.isEmpty()) {
                return models;
            }
        }
        // Also reached for an empty rule list.
        return List.of();
    }
}
