package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;

import java.util.Collection;
import java.util.EnumSet;
import java.util.stream.Collectors;

/**
 * Options for the taint analysis, each marked with the analysis stages whose results it changes.
 */
public enum ETaintAnalysisOptions {
	/**
	 * If a method introduces a side effect on a field or class attribute, mark the field as "invisible" and do not
	 * serialize it.
	 */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(true, false),

	/** If enabled, stores the graph to the local index even if an exception occurred. */
	STORE_PARTIAL_GRAPH_ON_ABORT(true, false),

	/**
	 * Assumes that all unknown methods will clear all taints from all variables in the analyzed code reachable from it.
	 */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(false, true),

	/**
	 * If enabled, the analysis will not report data from SAP libraries as being tainted, or assume sinks in them.
	 */
	IGNORE_CALLS_TO_SAP_LIBRARY(true, false),

	/**
	 * If enabled, the analysis will report data entering an RFC enabled function module from callers in a different
	 * language as tainted.
	 */
	TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(true, false),

	/**
	 * If enabled, the analysis will report data in exporting parameters on a function module, if they pass into the
	 * function module from a different language as tainted.
	 */
	TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(true, false);

	/**
	 * True if the option changes the per-method graph built by
	 * MethodTaintGraphGenerationAnalysisRunner.
	 */
	private final boolean influencesLocalGraphGeneration;
	/**
	 * True if the option changes the flows computed by TaintAnalysisRunner.
	 */
	private final boolean influencesGlobalFlowGeneration;

	ETaintAnalysisOptions(boolean influencesLocalGraphGeneration, boolean influencesGlobalFlowGeneration) {
		this.influencesLocalGraphGeneration = influencesLocalGraphGeneration;
		this.influencesGlobalFlowGeneration = influencesGlobalFlowGeneration;
	}

	/**
	 * Returns the relevant ({@link #influencesLocalGraphGeneration} or {@link #influencesGlobalFlowGeneration})
	 * {@link ETaintAnalysisOptions} for the given analysis class, i.e. options from the input collection.
	 */
	public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> analysisClass,
			Collection<ETaintAnalysisOptions> enabledOptions) {
		// Starts empty, so any other class gets an empty set and not the input.
		EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);
		// Classes are compared exactly, so subclasses of the runners match neither branch.
		if (analysisClass.equals(MethodTaintGraphGenerationAnalysisRunner.class)) {
			// For example, with every option enabled the local graph run gets all except
			// ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS, and the global run gets only that option.
			options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesLocalGraphGeneration)
					.collect(Collectors.toSet()));
		} else if (analysisClass.equals(TaintAnalysisRunner.class)) {
			options.addAll(enabledOptions.stream().filter(enumValue -> enumValue.influencesGlobalFlowGeneration)
					.collect(Collectors.toSet()));
		}

		return options;
	}
}
