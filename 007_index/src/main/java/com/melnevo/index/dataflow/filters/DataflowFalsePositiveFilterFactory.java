/*
 * Builds the ordered list of false-positive filters for a dataflow analysis, choosing them by
 * analysis type, source language and configuration flags. createFilters dispatches on the analysis
 * type to the dead-store or null-pointer builder. Each builder first appends language-specific
 * filters, then filters shared across languages, then filters enabled by configuration.
 * Taint-graph generation and division-by-zero get an empty list. A fresh list is created on each
 * call.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnByAddressWriteWithoutOtherWriteFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnOutputParameterFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnPointerOrReferenceFilter;
import com.melnevo.index.dataflow.filters.c.NullPointerFindingOnStatementWithLambda;
import com.melnevo.index.dataflow.filters.c.NullUseInSizeofFilter;
import com.melnevo.index.dataflow.filters.c.ParameterUnusedAttributeFilter;
import com.melnevo.index.dataflow.filters.c.PragmaUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.cpp.LockGuardUnusedVariableFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUnusedAnnotationFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUsedInDisabledPreprocessorAlternativeFilter;
import com.melnevo.index.dataflow.filters.cs.CsAsyncMethodFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDiscardVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEmptyDeclarationDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMethodArgumentLambdaDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMoqFrameworkOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOutParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsSwitchTypePatternDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableWithOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCastCheckDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.MethodReturnTupleDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.StringConcatenationWithNullValue;
import com.melnevo.index.dataflow.filters.java.FinallyBlockNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaDefaultMethodUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Create all necessary false-positive filters for the given analysis and language. */
public class DataflowFalsePositiveFilterFactory {

	/** Create all necessary false-positive filters for the given analysis and language. */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType, ELanguage language,
			DataflowConfigurationParameters config) {
		// The builders append to this list in place, so the order of the add calls is the order of
		// filters in the result.
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		switch (analysisType) {
		case DEAD_STORE:
			addDeadStoreFilters(language, config, filters);
			break;
		case NULL_POINTER:
			addNullPointerFilters(language, config, filters);
			break;
		// Both cases fall through to the same break, leaving the list empty.
		case TAINT_GRAPH_GENERATOR:
		case DIVISION_BY_ZERO:
			// No filters for these analyses
			break;
		default:
			// Any analysis type without a case above fails here rather than silently getting no
			// filters.
			CCSMAssert.fail("No filters configured for analysis " + analysisType.getClass());
		}
		return filters;
	}

	/**
	 * Appends null-pointer filters in three stages: a language switch, then
	 * configuration-dependent filters, then three filters added for every language. For example,
	 * Java with no identifier filters, malloc ignoring off and no null-safe methods gets
	 * InstanceofNullPointerFilter followed by the three common ones, four in total.
	 */
	private static void addNullPointerFilters(ELanguage language, DataflowConfigurationParameters config,
			List<IFalsePositiveFilter> filters) {
		switch (language) {
		case CS:
			filters.add(new IsCheckNullPointerFilter());
			filters.add(new OutParameterInConditionFalsePositiveFilter());
			filters.add(new StringConcatenationWithNullValue());
			filters.add(new CsAsyncMethodFilter());
			break;
		case JAVA:
			filters.add(new InstanceofNullPointerFilter());
			break;
		// C and C++ share this case and so get identical filters.
		case C:
		case CPP:
			filters.add(new NullUseInSizeofFilter());
			filters.add(new NullPointerFindingOnStatementWithLambda());
			break;
		// Other languages get only the configured and common filters below.
		default:
			// No language-specific filters
		}
		// Added only when identifiers are configured; with an empty set this filter could never
		// match anyway.
		if (!config.getIdentifierBasedFilters().isEmpty()) {
			filters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
		}
		// MallocAssignmentFilter is opt-in through the configuration flag.
		if (config.isIgnoreMallocAssignments()) {
			filters.add(new MallocAssignmentFilter());
		}
		if (!config.getNullSafeMethodsFilters().isEmpty()) {
			filters.add(new NullSafeMethodsFalsePositiveFilter(config.getNullSafeMethodsFilters()));
		}
		// These three are added for every language, after any language-specific and configured
		// filters.
		filters.add(new NullCheckBeforeDereferenceFilter());
		filters.add(new FinallyBlockNullPointerFilter());
		filters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	/**
	 * Appends dead-store filters in four stages: language-specific ones, the C-like set for C,
	 * C++, Java and C#, four filters for all languages, then two opt-in ones. For example, ABAP
	 * with both flags off gets ReportWithFormsDeadStoreFilter plus the four common ones, five
	 * filters in total.
	 */
	private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters config,
			List<IFalsePositiveFilter> filters) {
		switch (language) {
		case CS:
			filters.addAll(createCsFilters(config));
			break;
		case JAVA:
			filters.addAll(createJavaFilters(config));
			break;
		case C:
		case CPP:
			// C and C++ share these eight filters.
			filters.add(new DeadStoreOnPointerOrReferenceFilter());
			filters.add(new DeadStoreOnOutputParameterFilter());
			filters.add(new DeadStoreOnByAddressWriteWithoutOtherWriteFilter());
			filters.add(new ParameterUsedInDisabledPreprocessorAlternativeFilter());
			filters.add(new ParameterUnusedAttributeFilter());
			filters.add(new ParameterUnusedAnnotationFilter());
			filters.add(new LockGuardUnusedVariableFilter());
			filters.add(new PragmaUnusedParameterFilter());
			break;
		case ABAP:
			filters.add(new ReportWithFormsDeadStoreFilter());
			break;
		default:
			// No language-specific filters
		}
		// The C-like filters come after the language-specific ones, so for C# and Java they follow
		// the lists from createCsFilters and createJavaFilters.
		if (EnumSet.of(ELanguage.CPP, ELanguage.C, ELanguage.JAVA, ELanguage.CS).contains(language)) {
			filters.addAll(createClikeFilters());
		}
		// Passes on the configured trivial values; this filter and the next three are added for
		// every language.
		filters.add(new TrivialValueDeadStoreFilter(config.getTrivialValues()));
		filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		filters.add(new TrivialVariableDefinitionDeadStoreFilter());
		filters.add(new VarReadInInfiniteLoopDeadStoreFilter());
		// Both remaining filters are opt-in and are added last when enabled.
		if (config.isIgnoreProtectedMethods()) {
			filters.add(new ProtectedMethodDeadStoreFilter());
		}
		if (config.isIgnoreAssignmentInDeclaration()) {
			filters.add(new InitialVariableDeclarationDeadStoreFilter());
		}
	}

	/**
	 * Builds the four filters shared by C, C++, Java and C#, in a new list on each call.
	 */
	private static Collection<IFalsePositiveFilter> createClikeFilters() {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new PrefixSelfModificationDeadStoreFilter());
		filters.add(new MultipleSelfModificationDeadStoreFilter());
		filters.add(new ReadAfterAssignmentDeadStoreFilter());
		filters.add(new AssignmentInLambdaDeadStoreFilter());
		return filters;
	}

	/**
	 * Java dead-store filters: four always, plus JavaTemplateMethodDeadStoreFilter only when
	 * unused static and private method parameters are to be reported.
	 */
	private static Collection<IFalsePositiveFilter> createJavaFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new JavaMainMethodDeadStoreFilter());
		filters.add(new JavaOverwrittenMethodDeadStoreFilter());
		filters.add(new JavaSuppressWarningsUnusedFilter());
		filters.add(new JavaDefaultMethodUnusedParameterFilter());
		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new JavaTemplateMethodDeadStoreFilter());
		}
		return filters;
	}

	/**
	 * C# dead-store filters: sixteen always, plus CsTemplateMethodDeadStoreFilter under the same
	 * flag that gates the Java template-method filter.
	 */
	private static Collection<IFalsePositiveFilter> createCsFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		filters.add(new OutRefParameterDeadStoreFilter());
		filters.add(new IsCastCheckDeadStoreFilter());
		filters.add(new MethodReturnTupleDeadStoreFilter());
		filters.add(new CsMainMethodDeadStoreFilter());
		filters.add(new CsOverwrittenMethodDeadStoreFilter());
		filters.add(new CsEventHandlerDeadStoreFilter());
		filters.add(new CsCallbackParameterFilter());
		filters.add(new CsDelegateParameterFilter());
		filters.add(new CsValueAssignedToVariableDeadStoreFilter());
		filters.add(new CsValueAssignedToVariableWithOutParameterDeadStoreFilter());
		filters.add(new CsDiscardVariableDeadStoreFilter());
		filters.add(new CsSwitchTypePatternDeadStoreFilter());
		filters.add(new CsEmptyDeclarationDeadStoreFilter());
		filters.add(new CsMethodArgumentLambdaDeadStoreFilter());
		filters.add(new CsMoqFrameworkOutParameterDeadStoreFilter());
		filters.add(new CsOutParameterFilter());
		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			filters.add(new CsTemplateMethodDeadStoreFilter());
		}
		return filters;
	}
}
