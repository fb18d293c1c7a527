package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A model routing rule combines one or more {@link AiModelRoutingPrecondition}s with the names of the models to
 * use, if the rule applies to a given request.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class AIModelRoutingRule implements Serializable {
    /**
     * Changing this breaks deserialization of stored routing rules.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Sentinel model name meaning: no model at all is used for the request.
     */
    public static final String NO_MODEL = "<no model>";
    /**
     * Separates model names of which a single available model is chosen uniformly at random.
     */
    private static final String RANDOM_CHOICE_SEPARATOR = "|";
    /**
     * Separates model names which are all used, as far as they are available.
     */
    private static final String COMBINED_MODEL_SEPARATOR = "&";
    /**
     * A character class holding both separators, so one split handles either; "|" needs no
     * escaping inside brackets.
     */
    private static final Pattern MODEL_SEPARATOR_PATTERN =
            Pattern.compile('[' + RANDOM_CHOICE_SEPARATOR + COMBINED_MODEL_SEPARATOR + ']');

    @JsonProperty
    private final String modelName;

    @JsonProperty
    private final List<AiModelRoutingPrecondition> preconditions;

    @JsonCreator
    public AIModelRoutingRule(
            @JsonProperty String modelName, @JsonProperty List<AiModelRoutingPrecondition> preconditions
    ) {
        this.modelName = modelName;
        this.preconditions = preconditions;
    }

    public boolean isNoModelRule() {
        return NO_MODEL.equals(modelName);
    }

    /**
     * Returns the individual model names (empty if the model name is empty), trimmed.
     * {@link #resolveModels(Predicate)} decides which (and how many) of them are used.
     */
    public List<String> getModelNames() {
        if (StringUtils.isEmpty(modelName)) {
            return List.of();
        }
        // Limit -1 keeps trailing empty parts, so "a|" yields ["a", ""] and validation can report
        // the empty name.
        return Arrays.stream(MODEL_SEPARATOR_PATTERN.split(modelName, -1)).map(String::trim).toList();
    }

    /**
     * whether the rule draws one of several models at random.
     */
    private boolean isRandomChoice() {
        // A rule with "&" only is never a random choice; all its available models are used.
        return modelName != null && modelName.contains(RANDOM_CHOICE_SEPARATOR);
    }

    /**
     * Resolves the rule to the model names to use.
     * <p>
     * If multiple models can be randomly chosen (OR connected with {@link #RANDOM_CHOICE_SEPARATOR}),
     * a single random model from the models accepted by {@code isModelAvailable} will be chosen.
     * If not, all available models are returned. In any case: if no available model is selected,
     * the list is empty.
     */
    public List<String> resolveModels(Predicate<String> isModelAvailable) {
        List<String> availableModels = getModelNames().stream().filter(isModelAvailable).toList();
        // Combined rules, and random rules with no available model, return the filtered list
        // unchanged.
        if (availableModels.isEmpty() || !isRandomChoice()) {
            return availableModels;
        }
        // Chosen only among available models, so an unavailable name is never picked.
        return List.of(availableModels.get(ThreadLocalRandom.current().nextInt(availableModels.size())));
    }

    /**
     * Validates the rule.
     *
     * @param isModelAvailable Determines whether a model name is valid, i.e. the model is known to Melnevo.
     * @return an error message for display or {@code null} if the rule is valid.
     */
    public @Nullable String validate(Predicate<String> isModelAvailable) {
        if (StringUtils.isEmpty(modelName)) {
            return "Model name is empty!";
        }
        // Model names are checked before preconditions, so only the first error is reported.
        String modelNamesError = validateModelNames(isModelAvailable);
        if (modelNamesError != null) {
            return modelNamesError;
        }
        // A null preconditions list throws here; an empty list passes.
        for (AiModelRoutingPrecondition precondition : preconditions) {
            String validationResult = precondition.validate();
            if (validationResult != null) {
                return validationResult;
            }
        }
        return null;
    }

    /**
     * Validates {@link #modelName}: it has to be one of the valid model names or mixtures of them using {@code |}
     * for OR or {@code &} for AND.
     *
     * @return an error message for display or {@code null} if the model names are valid.
     */
    private @Nullable String validateModelNames(Predicate<String> isModelAvailable) {
        // Mixing both separators is rejected because the split would treat them alike and lose the
        // meaning.
        if (modelName.contains(RANDOM_CHOICE_SEPARATOR) && modelName.contains(COMBINED_MODEL_SEPARATOR)) {
            return "Combining the separators '" + RANDOM_CHOICE_SEPARATOR + "' and '" + COMBINED_MODEL_SEPARATOR
                    + "' in one rule is not supported!";
        }
        List<String> modelNames = getModelNames();
        // NO_MODEL is only valid alone, since evaluate compares the whole model name with it.
        if (modelNames.size() > 1 && modelNames.contains(NO_MODEL)) {
            return "'" + NO_MODEL + "' cannot be combined with other models!";
        }
        for (String singleModelName : modelNames) {
            if (StringUtils.isEmpty(singleModelName)) {
                return "The model name list contains an empty model name!";
            }
            // NO_MODEL is accepted without asking the predicate because it names no real model.
            if (!NO_MODEL.equals(singleModelName) && !isModelAvailable.test(singleModelName)) {
                return "Model '" + singleModelName + "' is not available!";
            }
        }
        return null;
    }

    /**
     * @return true if all {@link #preconditions} apply for the provided {@code parameters}.
     */
    public boolean accepts(ModelParametersBase parameters) {
        // An empty precondition list accepts every request.
        for (AiModelRoutingPrecondition precondition : preconditions) {
            if (!precondition.accepts(parameters)) {
                return false;
            }
        }
        return true;
    }
}
