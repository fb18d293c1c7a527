/*
 * Decides whether taint analysis should skip a control flow graph, judging by its statement count,
 * the share of statements that are ABAP method calls, its cyclomatic complexity and its number of
 * used global variables. When the graph should be skipped, it returns the reason as text. Graphs
 * below the statement minimum are accepted at once. Above it, four limits are checked in a fixed
 * order, and the first one exceeded supplies the message.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.structure.CyclomaticComplexityAnalyzer;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.List;
import java.util.Optional;

/**
 * Filters extremely large {@link ControlFlowGraph}s so that taint analysis is not trying to run complex analysis for
 * such large graphs.
 */
public class CfgComplexityFilter {

	/**
	 * Graphs with fewer statements than this are accepted before any call counting or complexity
	 * is computed.
	 */
	private static final int MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS = 50;
	/**
	 * A percentage that invocations × 100.0 / statements is compared against; e.g. 46 calls among
	 * 50 statements gives 92.0, which exceeds it.
	 */
	private static final double MAX_INVOCATION_PERCENTAGE = 90;
	private static final int MAX_STATEMENTS = 3000;
	private static final int MAX_STATEMENT_FIELD_PRODUCT = 20000;
	/**
	 * The three-factor product is computed as a long because invocationStatements is a long.
	 */
	private static final long MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT = 50000;

	/**
	 * Checks whether the given CFG is too complex for the taint analysis. If so, returns a message explaining why the
	 * CFG is ignored. If the method is fine it returns an empty optional.
	 */
	static Optional<String> getMessageIfTooComplex(ControlFlowGraph controlFlowGraph) {
		List<ShallowEntity> entities = controlFlowGraph.getEntities();
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT);
		int statementCount = statements.size();
		if (statementCount < MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS) {
			return Optional.empty();
		}

		// Counts statements whose own start tokens parse as an ABAP method call.
		long invocationStatements = statements.stream()
				.filter(statement -> AbapMethodCallRecognizer.parse(statement.ownStartTokens()).isPresent()).count();
		int complexity = CyclomaticComplexityAnalyzer.computeComplexity(entities) + 1;
		// Order matters: a graph that exceeds several limits only gets the message of the first
		// one hit.
		if (invocationStatements * 100.0 / statementCount > MAX_INVOCATION_PERCENTAGE) {
			return Optional.of("Long method where over " + MAX_INVOCATION_PERCENTAGE + "% of statements are invocation statements.");
		} else if (controlFlowGraph.getUsedGlobalVariables().size() * statementCount > MAX_STATEMENT_FIELD_PRODUCT) {
			// Reached when fields × statements exceeds 20000 in int arithmetic; e.g. 400 fields ×
			// 60 statements = 24000.
			return Optional.of("Many used field variables (" + controlFlowGraph.getUsedGlobalVariables().size()
					+ ") AND many statements (" + statementCount + "). Product of these values is greater than "
					+ MAX_STATEMENT_FIELD_PRODUCT);
		} else if (controlFlowGraph.getUsedGlobalVariables().size() * invocationStatements * complexity > MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT) {
			// Reached when fields × invocation statements × complexity exceeds 50000; e.g. 10 × 50
			// × 101 = 50500.
			return Optional.of("Many used field variables (" + controlFlowGraph.getUsedGlobalVariables().size()
					+ ") AND many invocation statements (" + invocationStatements + ") AND high complexity ("
					+ complexity + "). Product of these values is greater than "
					+ MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT);
		} else if (statementCount > MAX_STATEMENTS) {
			// Only reached if no product limit fired; e.g. 3001 statements with 6 fields (18006)
			// and few calls ends here.
			return Optional.of("Very long method (statementCount=" + statementCount + " > " + MAX_STATEMENTS);
		}

		return Optional.empty();
	}
}
