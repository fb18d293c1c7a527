package com.melnevo.index.dataflow;

import com.melnevo.core.analysis.StepParameter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Config parameters for data flow analysis.
 */
public class DataflowConfigurationParameters {

    /**
     * Attribute for {@link #reportUnusedStaticAndPrivateMethodParameters}.
     */
    public static final String REPORT_UNUSED_STATIC_AND_PRIVATE_METHOD_PARAMETERS = "reportUnusedStaticAndPrivateMethodParameters";

    /**
     * Parameter name for {@link #trivialValues}.
     */
    public static final String TRIVIAL_VALUES = "trivialValues";

    /**
     * Parameter name for {@link #identifierBasedFilters}.
     */
    public static final String IDENTIFIER_BASED_FILTER_PARAMETER = "identifierBasedFilter";

    /**
     * Parameter name for {@link #ignoreMallocAssignments}.
     */
    public static final String IGNORE_MALLOC_ASSIGNMENTS = "ignoreMallocAssignments";

    /**
     * Parameter name for {@link #nullSafeMethodsFilters}.
     */
    public static final String NULL_SAFE_METHODS_FILTER_PARAMETER = "nullSaveMethodFilter";

    /**
     * Parameter for passing token transformation patterns.
     */
    public static final String TOKEN_TRANSFORMATION_PARAMETER = "transformation";

    /**
     * Attribute for {@link #ignoreProtectedMethods}
     */
    public static final String IGNORE_PROTECTED_METHOD_PARAMETERS = "ignoreProtectedMethods";

    /**
     * Attribute for {@link #ignoreAssignmentInDeclaration}
     */
    public static final String IGNORE_ASSIGNMENT_IN_DECLARATION = "ignoreAssignmentInDeclaration";

    /**
     * Values that are known to never actually cause an exception.
     */
    @StepParameter(value = TRIVIAL_VALUES, optional = true)
    private List<String> trivialValues = new ArrayList<>();

    /**
     * Patterns for expressions to ignore in dataflow findings.
     */
    @StepParameter(value = IDENTIFIER_BASED_FILTER_PARAMETER, optional = true)
    private final Set<String> identifierBasedFilters = new HashSet<>();

    /**
     * Patterns for simple methods to recognize and handle as filters.
     */
    @StepParameter(value = NULL_SAFE_METHODS_FILTER_PARAMETER, optional = true)
    private final Set<String> nullSafeMethodsFilters = new HashSet<>();

    /**
     * Token transformations that are applied to the token stream before the analysis is executed. These transformations
     * have the purpose to allow analyzing the original stream by eliding code that adds noise to the result. A classic
     * example is the Nullable<T> feature in C#, which is difficult to map to the CFG, however, if we get from it the
     * accesses to the HasValue or Value member, it can be properly analyzed.
     */
    @StepParameter(value = TOKEN_TRANSFORMATION_PARAMETER, optional = true)
    private List<String> tokenTransformations = new ArrayList<>();

    /**
     * Whether to report method parameters that are unused even if they are specified in methods that are not callable by
     * clients.
     */
    @StepParameter(REPORT_UNUSED_STATIC_AND_PRIVATE_METHOD_PARAMETERS)
    private boolean reportUnusedStaticAndPrivateMethodParameters = false;

    /**
     * Whether to ignore {@code protected} that should be overridden in subclasses.
     */
    @StepParameter(IGNORE_PROTECTED_METHOD_PARAMETERS)
    private boolean ignoreProtectedMethods = false;

    /**
     * Whether to ignore {@code = null} in declarations.
     */
    @StepParameter(IGNORE_ASSIGNMENT_IN_DECLARATION)
    private boolean ignoreAssignmentInDeclaration = false;

    /**
     * Upon dereference in line after null assignment, do not report if the null assignment is a malloc call.
     */
    @StepParameter(value = IGNORE_MALLOC_ASSIGNMENTS, optional = true)
    private boolean ignoreMallocAssignments = false;

    public DataflowConfigurationParameters() {
        addDefaultTransformations();
    }

    private void addDefaultTransformations() {
        // Each entry has the form language#search#replacement, split into exactly three parts by
        // createPatternFromString.
        this.tokenTransformations.add("CS#$a1.HasValue#($a1 != null && $a1.HasValue)");
        // Defaults are added in the constructor, so values injected later are appended after them.
        this.tokenTransformations.add("CS#$a1.GetValueOrDefault()#($a1 ? $a1.Value : DUMMY)");
        this.tokenTransformations.add("CS#$a1.GetValueOrDefault($a2)#($a1 ? $a1.Value : $a2)");
    }

    public List<TokenStreamTransformationPattern> getTokenTransformations()
            throws SolmeRioException {
        List<TokenStreamTransformationPattern> result = new ArrayList<>();
        for (String transformation : tokenTransformations) {
            // One malformed entry aborts the whole conversion with a SolmeRioException; no partial
            // list is returned.
            result.add(createPatternFromString(transformation));
        }
        return result;
    }

    @VisibleForTesting
    public static TokenStreamTransformationPattern createPatternFromString(String transformation)
            throws SolmeRioException {
        // Because # is the separator, a pattern containing # gives more than three parts and is
        // rejected.
        String[] parts = transformation.split("#");
        if (parts.length != 3) {
            throw new SolmeRioException("Malformed token transformation: " + transformation +
                    "\nEach token transformation must have exactly 3 parts separated by #");
        }
        // The first part must be an exact ELanguage constant name; otherwise valueOf throws
        // IllegalArgumentException, not SolmeRioException.
        return new TokenStreamTransformationPattern(parts[1], parts[2], ELanguage.valueOf(parts[0]));
    }

    @VisibleForTesting
    public void addTokenTransformation(ELanguage language, String searchPattern, String replacementPattern) {
        tokenTransformations.add(getStringRepresentationForTokenTransformation(language, searchPattern,
                replacementPattern));
    }

    public static String getStringRepresentationForTokenTransformation(ELanguage language, String searchPattern,
                                                                       String replacementPattern) {
        // Builds the same three-part form that createPatternFromString parses; the language part
        // is the enum's string form.
        return language + "#" + searchPattern + "#"
                + replacementPattern;
    }

    public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
        return reportUnusedStaticAndPrivateMethodParameters;
    }

    public boolean isIgnoreProtectedMethods() {
        return ignoreProtectedMethods;
    }

    public boolean isIgnoreAssignmentInDeclaration() {
        return ignoreAssignmentInDeclaration;
    }

    public boolean isIgnoreMallocAssignments() {
        return ignoreMallocAssignments;
    }

    @VisibleForTesting
    public void setIgnoreAssignmentInDeclaration(boolean ignoreAssignmentInDeclaration) {
        this.ignoreAssignmentInDeclaration = ignoreAssignmentInDeclaration;
    }

    @VisibleForTesting
    public void setReportUnusedStaticAndPrivateMethodParameters(boolean reportUnusedStaticAndPrivateMethodParameters) {
        this.reportUnusedStaticAndPrivateMethodParameters = reportUnusedStaticAndPrivateMethodParameters;
    }

    @VisibleForTesting
    public void setIgnoreMallocAssignments(boolean ignoreMallocAssignments) {
        this.ignoreMallocAssignments = ignoreMallocAssignments;
    }

    public List<String> getTrivialValues() {
        // The mutable list itself is returned, so callers' changes affect this configuration.
        return trivialValues;
    }

    public UnmodifiableSet<String> getIdentifierBasedFilters() {
        // Callers get a read-only view; changes go through addIdentifierBasedFilter.
        return CollectionUtils.asUnmodifiable(identifierBasedFilters);
    }

    public UnmodifiableSet<String> getNullSafeMethodsFilters() {
        return CollectionUtils.asUnmodifiable(nullSafeMethodsFilters);
    }

    @VisibleForTesting
    public void addIdentifierBasedFilter(String identifierBasedFilter) {
        identifierBasedFilters.add(identifierBasedFilter);
    }

    @VisibleForTesting
    public void addNullSafeMethodFilter(String nullSafeMethodName) {
        nullSafeMethodsFilters.add(nullSafeMethodName);
    }

    @VisibleForTesting
    public void addTrivialValue(String value) {
        trivialValues.add(value);
    }

}
