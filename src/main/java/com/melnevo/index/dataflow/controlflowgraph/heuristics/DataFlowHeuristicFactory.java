package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CppConditionHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CppDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.CppDefUseHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cs.CsConditionHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cs.CsDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.java.JavaDefUseHeuristic;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the data flow, def-use and condition heuristics of the languages the data flow analysis supports. */
public final class DataFlowHeuristicFactory {

	/** The languages with data flow heuristics. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C, ELanguage.CPP));

	private DataFlowHeuristicFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the language has data flow heuristics. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Creates the data flow heuristic of the language.
	 *
	 * @throws SolmeRioException
	 *             if the language is not supported.
	 */
	public static IDataFlowHeuristic createDataFlowHeuristic(ELanguage language) throws SolmeRioException {
		switch (language) {
		case JAVA:
			return new JavaDataFlowHeuristic();
		case CS:
			return new CsDataFlowHeuristic();
		case C:
		case CPP:
			return new CppDataFlowHeuristic();
		default:
			throw unsupported(language);
		}
	}

	/**
	 * Creates a def-use heuristic of the language, with its own scopes.
	 *
	 * @throws SolmeRioException
	 *             if the language is not supported.
	 */
	public static IDefUseHeuristic createDefUseHeuristic(ELanguage language) throws SolmeRioException {
		switch (language) {
		case JAVA:
			return new JavaDefUseHeuristic();
		case CS:
			return new CsDefUseHeuristic();
		case C:
		case CPP:
			return new CppDefUseHeuristic();
		default:
			throw unsupported(language);
		}
	}

	/**
	 * Creates the condition heuristic of the language, which reports the variables the given def-use heuristic knows.
	 *
	 * @throws SolmeRioException
	 *             if the language is not supported.
	 */
	public static IConditionHeuristic createConditionHeuristic(ELanguage language, IDefUseHeuristic defUseHeuristic)
			throws SolmeRioException {
		switch (language) {
		case JAVA:
			return new CLikeConditionHeuristic(defUseHeuristic, ETokenType.INSTANCEOF);
		case CS:
			return new CsConditionHeuristic(defUseHeuristic);
		case C:
		case CPP:
			return new CppConditionHeuristic(defUseHeuristic);
		default:
			throw unsupported(language);
		}
	}

	/** Creates the exception for an unsupported language. */
	private static SolmeRioException unsupported(ELanguage language) {
		return new SolmeRioException("No data flow heuristic for language " + language.getReadableName());
	}
}
