package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A condition on an {@link #attribute} of an AI request, compared with a reference value.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class AiModelRoutingPrecondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String VALUE_PROPERTY = "value";

    @JsonProperty
    private final EAiModelRoutingAttribute attribute;

    @JsonProperty
    private final EAiModelRoutingComparisonOperation operation;

    /**
     * Stored under "value" in JSON while the field is named referenceValue.
     */
    @JsonProperty(VALUE_PROPERTY)
    private final String referenceValue;

    /**
     * Transient so it is rebuilt lazily after deserialization instead of serialized.
     */
    private transient @Nullable Pattern cachedReferencePattern;

    @JsonCreator
    public AiModelRoutingPrecondition(
            @JsonProperty EAiModelRoutingAttribute attribute,
            @JsonProperty EAiModelRoutingComparisonOperation operation,
            @JsonProperty(VALUE_PROPERTY) String referenceValue
    ) {
        this.attribute = attribute;
        this.operation = operation;
        this.referenceValue = referenceValue;
    }

    /**
     * Checks whether the precondition is well-formed: the reference value is non-empty and, for
     * {@link EAiModelRoutingComparisonOperation#MATCHES} / {@link EAiModelRoutingComparisonOperation#NOT_MATCHES},
     * a regular expression, which can be compiled.
     *
     * @return an error message for display or {@code null} if the precondition is valid.
     */
    public @Nullable String validate() {
        if (StringUtils.isEmpty(referenceValue)) {
            return "Precondition for " + attribute + " has empty value.";
        }
        // Only regex operations compile the value; equality operations accept any non-empty text.
        if (operation == EAiModelRoutingComparisonOperation.MATCHES
                || operation == EAiModelRoutingComparisonOperation.NOT_MATCHES) {
            try {
                // Compiled without CASE_INSENSITIVE here; that flag does not change whether the
                // syntax is valid.
                Pattern.compile(referenceValue);
            } catch (PatternSyntaxException e) {
                return "Precondition for " + attribute + " has an invalid regular expression: " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * @return true if the values a, extracted via {@link #extractCurrentValue(ModelParametersBase)} and
     * {@code value} being the string representation of {@link #referenceValue} satisfy
     * {@code a {operation} value}; false if no values can be extracted.
     * If the values of {@code a} can be multiple, e.g. for the {@code group} attribute, for
     * {@link EAiModelRoutingComparisonOperation#NOT_EQUALS} and {@link EAiModelRoutingComparisonOperation#NOT_MATCHES}
     * none, for the other operators at least one of the values, has to satisfy the relation to
     * {@link #referenceValue}.
     */
    public boolean accepts(ModelParametersBase parameters) {
        List<String> currentValue = extractCurrentValue(parameters);
        // No value means the precondition fails, even for NOT_EQUALS and NOT_MATCHES.
        if (currentValue.isEmpty()) {
            return false;
        }
        return switch (operation) {
            // Equality ignores case, matching the case-insensitive regex operations.
            case EQUALS -> currentValue.stream().anyMatch(referenceValue::equalsIgnoreCase);
            case NOT_EQUALS -> currentValue.stream().noneMatch(referenceValue::equalsIgnoreCase);
            // matches() requires the whole value to match, not just a substring.
            case MATCHES -> currentValue.stream().anyMatch(value -> referencePattern().matcher(value).matches());
            case NOT_MATCHES -> currentValue.stream().noneMatch(value -> referencePattern().matcher(value).matches());
        };
    }

    /**
     * Extract the possible values for the {@link #attribute} from the {@code parameters}.
     * For attributes specifying properties, which, by definition, have only one value, this will be a list with at
     * most one element.
     * The {@code group} attribute is the only one which can have multiple values.
     */
    private List<String> extractCurrentValue(ModelParametersBase parameters) {
        return switch (attribute) {
            case TASK -> List.of(parameters.getTask().name());
            case TASK_COMPLEXITY -> List.of(parameters.getTask().getComplexity().name());
            case TASK_DETAILS -> asAttributeValues(parameters.getTaskDetails());
            case USER -> asAttributeValues(parameters.getUser());
            // Group ids are the only attribute that can yield several values; null becomes no
            // values.
            case GROUP -> Objects.requireNonNullElse(parameters.getGroupIds(), List.of());
            // A null project becomes null and so an empty list rather than the string "null".
            case PROJECT -> asAttributeValues(Objects.toString(parameters.getProject(), null));
        };
    }

    /**
     * Returns the given {@code value} as a list of values specifying the current attribute value if {@code value}
     * specifies a non-empty value. If not, an empty list is returned.
     * Basically a zero- or one-element list.
     */
    private static List<String> asAttributeValues(@Nullable String value) {
        if (StringUtils.isEmpty(value)) {
            return List.of();
        }
        return List.of(value);
    }

    /**
     * @return a cached case-insensitive pattern for {@link #referenceValue}, which is the value to be matched for the
     * {@link EAiModelRoutingComparisonOperation#MATCHES} and {@link EAiModelRoutingComparisonOperation#NOT_MATCHES} operations.
     */
    private Pattern referencePattern() {
        // Read into a local once so the field is not re-read between check and return; concurrent
        // callers may compile it twice, with equal results.
        Pattern pattern = cachedReferencePattern;
        if (pattern == null) {
            pattern = Pattern.compile(referenceValue, Pattern.CASE_INSENSITIVE);
            cachedReferencePattern = pattern;
        }
        return pattern;
    }
}
