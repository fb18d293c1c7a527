/*
 * Builds the list of false-positive filters that applies to one dataflow analysis type and one
 * source language. createFilters creates an empty list and hands it to a per-analysis helper,
 * which appends to it in place. That helper adds language-specific filters first, then filters
 * shared by several languages, then filters for every language, and finally the ones turned on by
 * configuration flags. The Java, C# and C-like groups are built as fresh lists by their own
 * helpers and appended in one step. No state is kept between calls, so each call returns a new
 * list.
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
import com.melnevo.index.dataflow.filters.cpp.ForwardMethodDeclarationFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUnusedAnnotationFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUsedInDisabledPreprocessorAlternativeFilter;
import com.melnevo.index.dataflow.filters.cpp.ScopeGuardUnusedVariableFilter;
import com.melnevo.index.dataflow.filters.cs.CsAsyncMethodFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDiscardVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEmptyDeclarationDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsLocalFunctionCapturedVariableDeadStoreFilter;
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
import com.melnevo.index.dataflow.filters.java.JUnitParameterizedTestAnnotationFilter;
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

/**
 * Factory for false positive filters.
 */
public class DataflowFalsePositiveFilterFactory {

	/**
	 * Create a List of {@link IFalsePositiveFilter} for the given analysis.
	 */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis type, ELanguage language,
			DataflowConfigurationParameters config) {
		// Each helper appends to this one list in order, so the returned list keeps insertion
		// order and can be empty.
		List<IFalsePositiveFilter> falsePositiveFilters = new ArrayList<>();
		switch (type) {
		case DEAD_STORE:
			addDeadStoreFilters(language, config, falsePositiveFilters);
			break;
		case NULL_POINTER:
			addNullPointerFilters(language, config, falsePositiveFilters);
			break;
		// These two analyses fall through to the break and get an empty list.
		case DIVISION_BY_ZERO:
		case TAINT_GRAPH_GENERATOR:
			break;
		// Any other EDataflowAnalysis constant reaches this assertion, so a new analysis type
		// needs its own case here even if it uses no filters.
		default:
			CCSMAssert.fail("No filters configured for analysis " + type);
		}
		return falsePositiveFilters;
	}

	private static void addNullPointerFilters(ELanguage language, DataflowConfigurationParameters config,
			List<IFalsePositiveFilter> falsePositiveFilters) {
		// C, CPP and CPP_MS_CLI share one branch. A language with no case here gets only the
		// filters added after the switch.
		switch (language) {
		case C:
		case CPP:
		case CPP_MS_CLI:
			falsePositiveFilters.add(new NullUseInSizeofFilter());
			falsePositiveFilters.add(new NullPointerFindingOnStatementWithLambda());
			// The malloc filter is added only for the C family, and only when the configuration
			// asks for it.
			if (config.isIgnoreMallocAssignments()) {
				falsePositiveFilters.add(new MallocAssignmentFilter());
			}
			break;
		case CS:
			falsePositiveFilters.add(new IsCheckNullPointerFilter());
			falsePositiveFilters.add(new OutParameterInConditionFalsePositiveFilter());
			falsePositiveFilters.add(new StringConcatenationWithNullValue());
			falsePositiveFilters.add(new CsAsyncMethodFilter());
			break;
		case JAVA:
			falsePositiveFilters.add(new InstanceofNullPointerFilter());
			break;
		default:
		}

		// Both configured filters are added only when their lists are non-empty, and each receives
		// its list as it stands. For JAVA with both lists empty, the result is 1 language filter
		// plus the 3 below, which makes 4.
		if (!config.getIdentifierBasedFilters().isEmpty()) {
			falsePositiveFilters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
		}

		if (!config.getNullSafeMethodsFilters().isEmpty()) {
			falsePositiveFilters.add(new NullSafeMethodsFalsePositiveFilter(config.getNullSafeMethodsFilters()));
		}

		// These three are added for every language, after any language-specific ones. For C with
		// malloc assignments ignored, that makes 3 + 3 = 6 filters.
		falsePositiveFilters.add(new NullCheckBeforeDereferenceFilter());
		falsePositiveFilters.add(new FinallyBlockNullPointerFilter());
		falsePositiveFilters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters config,
			List<IFalsePositiveFilter> falsePositiveFilters) {
		// The C family shares one branch. Only the scope-guard filter takes its input from the
		// configuration.
		switch (language) {
		case C:
		case CPP_MS_CLI:
		case CPP:
			falsePositiveFilters.add(new DeadStoreOnPointerOrReferenceFilter());
			falsePositiveFilters.add(new DeadStoreOnOutputParameterFilter());
			falsePositiveFilters.add(new DeadStoreOnByAddressWriteWithoutOtherWriteFilter());
			falsePositiveFilters.add(new ParameterUsedInDisabledPreprocessorAlternativeFilter());
			falsePositiveFilters.add(new ParameterUnusedAttributeFilter());
			falsePositiveFilters.add(new ParameterUnusedAnnotationFilter());
			// The configured extra type names are added to the filter's built-in scope-guard
			// names.
			falsePositiveFilters.add(new ScopeGuardUnusedVariableFilter(config.getAdditionalScopeGuardTypes()));
			falsePositiveFilters.add(new PragmaUnusedParameterFilter());
			falsePositiveFilters.add(new ForwardMethodDeclarationFilter());
			break;
		case JAVA:
			// Java and C# build their filters in separate helpers so that flag-dependent filters
			// stay with their language.
			falsePositiveFilters.addAll(createJavaFilters(config));
			break;
		case CS:
			falsePositiveFilters.addAll(createCsFilters(config));
			break;
		case ABAP:
			falsePositiveFilters.add(new ReportWithFormsDeadStoreFilter());
			break;
		// ABAP gets only its one filter above. Languages with no case get none here.
		default:
		}

		// These are the same five languages handled above, minus ABAP. For JAVA with all three
		// flags off, the dead-store list has 5 Java + 4 C-like + 4 common = 13 filters.
		if (EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.JAVA, ELanguage.CS)
				.contains(language)) {
			falsePositiveFilters.addAll(createClikeFilters());
		}

		// Common filters
		falsePositiveFilters.add(new TrivialValueDeadStoreFilter(config.getTrivialValues()));
		// The four common filters are added for every language, including those that reach the
		// default case.
		falsePositiveFilters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		falsePositiveFilters.add(new TrivialVariableDefinitionDeadStoreFilter());
		falsePositiveFilters.add(new VarReadInInfiniteLoopDeadStoreFilter());

		// Each of these two filters is added only when its own flag is set. They come last in the
		// list.
		if (config.isIgnoreProtectedMethods()) {
			falsePositiveFilters.add(new ProtectedMethodDeadStoreFilter());
		}
		if (config.isIgnoreAssignmentInDeclaration()) {
			falsePositiveFilters.add(new InitialVariableDeclarationDeadStoreFilter());
		}
	}

	/**
	 * This takes no configuration and returns a new list of four filters on each call.
	 */
	private static Collection<IFalsePositiveFilter> createClikeFilters() {
		List<IFalsePositiveFilter> falsePositiveFilters = new ArrayList<>();
		falsePositiveFilters.add(new PrefixSelfModificationDeadStoreFilter());
		falsePositiveFilters.add(new MultipleSelfModificationDeadStoreFilter());
		falsePositiveFilters.add(new ReadAfterAssignmentDeadStoreFilter());
		falsePositiveFilters.add(new AssignmentInLambdaDeadStoreFilter());
		return falsePositiveFilters;
	}

	private static Collection<IFalsePositiveFilter> createJavaFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> falsePositiveFilters = new ArrayList<>();
		falsePositiveFilters.add(new JavaMainMethodDeadStoreFilter());
		falsePositiveFilters.add(new JavaOverwrittenMethodDeadStoreFilter());
		falsePositiveFilters.add(new JavaSuppressWarningsUnusedFilter());
		falsePositiveFilters.add(new JavaDefaultMethodUnusedParameterFilter());
		falsePositiveFilters.add(new JUnitParameterizedTestAnnotationFilter());

		// The template-method filter is added only when unused parameters of static and private
		// methods are to be reported.
		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			falsePositiveFilters.add(new JavaTemplateMethodDeadStoreFilter());
		}

		return falsePositiveFilters;
	}

	/**
	 * This follows the same pattern as the Java helper: 17 fixed C# filters, plus the
	 * template-method filter under the same flag.
	 */
	private static Collection<IFalsePositiveFilter> createCsFilters(DataflowConfigurationParameters config) {
		List<IFalsePositiveFilter> falsePositiveFilters = new ArrayList<>();
		falsePositiveFilters.add(new OutRefParameterDeadStoreFilter());
		falsePositiveFilters.add(new IsCastCheckDeadStoreFilter());
		falsePositiveFilters.add(new MethodReturnTupleDeadStoreFilter());
		falsePositiveFilters.add(new CsMainMethodDeadStoreFilter());
		falsePositiveFilters.add(new CsOverwrittenMethodDeadStoreFilter());
		falsePositiveFilters.add(new CsEventHandlerDeadStoreFilter());
		falsePositiveFilters.add(new CsCallbackParameterFilter());
		falsePositiveFilters.add(new CsDelegateParameterFilter());
		falsePositiveFilters.add(new CsValueAssignedToVariableDeadStoreFilter());
		falsePositiveFilters.add(new CsValueAssignedToVariableWithOutParameterDeadStoreFilter());
		falsePositiveFilters.add(new CsDiscardVariableDeadStoreFilter());
		falsePositiveFilters.add(new CsSwitchTypePatternDeadStoreFilter());
		falsePositiveFilters.add(new CsEmptyDeclarationDeadStoreFilter());
		falsePositiveFilters.add(new CsMethodArgumentLambdaDeadStoreFilter());
		falsePositiveFilters.add(new CsMoqFrameworkOutParameterDeadStoreFilter());
		falsePositiveFilters.add(new CsOutParameterFilter());
		falsePositiveFilters.add(new CsLocalFunctionCapturedVariableDeadStoreFilter());

		if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
			falsePositiveFilters.add(new CsTemplateMethodDeadStoreFilter());
		}
		return falsePositiveFilters;
	}

}
