/*
 * Carries the outcome of a failed analysis profile validation as JSON: a message, plus code scope
 * violations that may be null. Instances are created only through the two from factories, and the
 * private constructor's @JsonProperty parameters let Jackson rebuild them under the same property
 * names.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.CodeScopeValidationViolation;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AnalysisProfileValidationResult {

    private final static String MESSAGE_PROPERTY = "message";
    private final static String CODE_SCOPE_VIOLATIONS_PROPERTY = "codeScopeViolations";

    @JsonProperty(MESSAGE_PROPERTY)
    @NonNull
    private final String message;
    @JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY)
    @Nullable
    private final Collection<CodeScopeValidationViolation> codeScopeValidationViolations;

    /**
     * The parameter annotations repeat the field names so that Jackson can bind the constructor
     * when deserializing, even though the constructor is private.
     */
    private AnalysisProfileValidationResult(@JsonProperty(MESSAGE_PROPERTY) @NonNull String message, @JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY) @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations) {
        this.message = message;
        codeScopeValidationViolations = codeScopeViolations;
    }

    public static AnalysisProfileValidationResult from(ProjectConfigurationException e) {
        // Only this overload keeps the code scope violations. It is selected by the static type,
        // so a ProjectConfigurationException held in a variable of type Exception resolves to the
        // generic overload and loses them.
        return new AnalysisProfileValidationResult(e.getMessage(), e.getCodeScopeViolations());
    }

    public static AnalysisProfileValidationResult from(Exception e) {
        // For any other exception, only the message is kept and the violations are left null.
        return new AnalysisProfileValidationResult(e.getMessage(), null);
    }

    @NonNull
    public String getMessage() {
        return message;
    }

}
