package com.melnevo.index.dataflow;

import com.melnevo.index.configuration.DataflowAnalysisTransformationPatterns;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class that saves configuration parameters for Dataflow Analysis and passes
 * this configuration to all needed objects.
 */
public class DataflowConfigurationParameters {

	/**
	 * Kept as a list, so duplicate trivial values are retained, and getTrivialValues exposes it
	 * for direct modification.
	 */
	private final List<String> trivialValues = new ArrayList<>();
	/**
	 * A set, so adding the same filter twice has no effect; callers only see a read-only view.
	 */
	private final Set<String> identifierBasedFilters = new HashSet<>();

	/** The list of method names for which a null safety check is not necessary. */
	private final Set<String> nullSafeMethodsFilters = new HashSet<>();

	/**
	 * The list of token transformation strings that are used to enhance analytical accuracy.
	 */
	private final List<String> tokenTransformations = new ArrayList<>();

	/**
	 * Determines whether to report unused parameters in methods with static and private access.
	 */
	private boolean reportUnusedStaticAndPrivateMethodParameters = false;

	/**
	 * If true protected methods will not be considered during dataflow analysis.
	 */
	private boolean ignoreProtectedMethods = false;

	/**
	 * If true variable assignments inside their declaration will be ignored.
	 */
	private boolean ignoreAssignmentInDeclaration = false;

	/**
	 * If true assignments to malloc without define/undefine function will be ignored.
	 */
	private boolean ignoreMallocAssignments = false;

	/** A list of class types which are used in "using scopes". */
	private final List<String> additionalScopeGuardTypes = new ArrayList<>();

	/**
	 * Builds the list of {@link TokenStreamTransformationPattern} from the token transformation string list from the
	 * configurations.
	 */
	public List<TokenStreamTransformationPattern> buildTokenTransformations() throws SolmeRioException {
		// Patterns are rebuilt on every call in the order the strings were added; an empty
		// configuration yields an empty list.
		List<TokenStreamTransformationPattern> result = new ArrayList<>();
		for (String transformation : tokenTransformations) {
			// Any malformed transformation string aborts the whole build with a SolmeRioException
			// instead of being skipped.
			result.add(DataflowAnalysisTransformationPatterns.createPatternFromString(transformation));
		}
		return result;
	}

	/** Adds a token transformation from the given parameters to the configuration. */
	@VisibleForTesting
	public void addTokenTransformation(ELanguage language, String searchPattern, String replacementPattern) {
		// Stored in string form so programmatically added transformations go through the same
		// parsing in buildTokenTransformations as configured ones.
		tokenTransformations.add(DataflowAnalysisTransformationPatterns.getStringRepresentationForTokenTransformation(
				language, searchPattern, replacementPattern));
	}

	/**
	 * @see #reportUnusedStaticAndPrivateMethodParameters
	 */
	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		return reportUnusedStaticAndPrivateMethodParameters;
	}

	/**
	 * @see #ignoreProtectedMethods
	 */
	public boolean isIgnoreProtectedMethods() {		return ignoreProtectedMethods;	}

	/**
	 * @see #ignoreAssignmentInDeclaration
	 */
	public boolean isIgnoreAssignmentInDeclaration() {		return ignoreAssignmentInDeclaration;	}

	/**
	 * @see #ignoreMallocAssignments
	 */
	public boolean isIgnoreMallocAssignments() {		return ignoreMallocAssignments;	}

	public void setIgnoreAssignmentInDeclaration(boolean ignoreAssignmentInDeclaration) {
		this.ignoreAssignmentInDeclaration = ignoreAssignmentInDeclaration;
	}

	public void setReportUnusedStaticAndPrivateMethodParameters(boolean reportUnusedStaticAndPrivateMethodParameters) {
		this.reportUnusedStaticAndPrivateMethodParameters = reportUnusedStaticAndPrivateMethodParameters;
	}

	public void setIgnoreMallocAssignments(boolean ignoreMallocAssignments) {
		this.ignoreMallocAssignments = ignoreMallocAssignments;
	}

	/**
	 * @see #trivialValues
	 */
	public List<String> getTrivialValues() {
		// Returns the live internal list, so changes by the caller alter this configuration.
		return trivialValues;
	}

	/**
	 * @see #identifierBasedFilters
	 */
	public UnmodifiableSet<String> getIdentifierBasedFilters() {
		// Read-only view, so callers cannot bypass addIdentifierBasedFilters.
		return CollectionUtils.asUnmodifiable(identifierBasedFilters);
	}

	/**
	 * @see #nullSafeMethodsFilters
	 */
	public UnmodifiableSet<String> getNullSafeMethodsFilters() {
		return CollectionUtils.asUnmodifiable(nullSafeMethodsFilters);
	}

	/**
	 * @see #identifierBasedFilters
	 */
	public void addIdentifierBasedFilters(Collection<String> identifierBasedFilters) {
		// Accumulates across calls rather than replacing earlier filters.
		this.identifierBasedFilters.addAll(identifierBasedFilters);
	}

	/**
	 * @see #nullSafeMethodsFilters
	 */
	public void addNullSafeMethodFilters(Collection<String> nullSafeMethodNames) {
		nullSafeMethodsFilters.addAll(nullSafeMethodNames);
	}

	/**
	 * @see #trivialValues
	 */
	public void addTrivialValues(Collection<String> values) {
		trivialValues.addAll(values);
	}

	/**
	 * @see #additionalScopeGuardTypes
	 */
	public List<String> getAdditionalScopeGuardTypes() {
		// Returns the live internal list, unlike the set getters, which return read-only views.
		return additionalScopeGuardTypes;
	}

	/**
	 * @see #additionalScopeGuardTypes
	 */
	public void addAdditionalScopeGuardTypes(Collection<String> values) {
		additionalScopeGuardTypes.addAll(values);
	}

	/**
	 * @see #tokenTransformations
	 */
	public void addTokenTransformations(List<String> tokenTransformations) {
		// Appends, so calling this repeatedly keeps earlier transformations and their order.
		this.tokenTransformations.addAll(tokenTransformations);
	}

	/**
	 * @see #ignoreProtectedMethods
	 */
	public void setIgnoreProtectedMethods(boolean ignoreProtectedMethods) {
		this.ignoreProtectedMethods = ignoreProtectedMethods;
	}
}
