/*
 * Decides which dereferences found by the finding pass are worth reporting, and supplies the
 * finding message and a token check used by NullPointerAnalysis to spot calls such as malloc. A
 * NULL fact is always reported; MAYBE_NULL is reported only when the code itself null-checks the
 * variable, either on a path leading forward from the dereference or on one leading back to it,
 * with no write to the variable in between. Both searches walk the control flow graph with a stack
 * and a seen set, so cycles are visited once.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.controlflowgraph.Condition;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Helper methods for the {@link NullPointerFindingCreationAnalysis}.
 */
public class NullPointerFindingsCreationUtils {

	/**
	 * Checks whether the given node and variable nullness values constitute an interesting finding.
	 */
	static boolean isInterestingNullness(ENullness nullness, String variable, ControlFlowNode statement,
										 TwoDimHashMap<ControlFlowNode, String, ENullness> nullnessFactsInOtherNodes) {
		// NON_NULL, UNKNOWN or a missing fact yields false.
		if (nullness == ENullness.NULL) {
			return true;
		}
		if (nullness == ENullness.MAYBE_NULL) {
			return isNullChecked(variable, statement, nullnessFactsInOtherNodes);
		}
		return false;
	}

	private static boolean isNullChecked(String variable, ControlFlowNode statement,
										 TwoDimHashMap<ControlFlowNode, String, ENullness> nullnessFactsInOtherNodes) {
		// The backward search runs only when the forward one found no check.
		return isNullCheckedForward(variable, statement, nullnessFactsInOtherNodes) ||
				isNullCheckedBackwards(variable, statement);
	}

	private static boolean isNullCheckedForward(String variable, ControlFlowNode statement,
												TwoDimHashMap<ControlFlowNode, String, ENullness> nullnessFactsInOtherNodes) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();

		// The walk starts at the dereferencing node itself, so a condition in that node counts as
		// a check.
		workList.add(statement);

		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);

			if (isNullCheckedIn(node, variable)) {
				return true;
			}
			// Successors are not pushed past a node that writes the variable, nor past a join
			// whose predecessors disagree; for example, predecessors with NON_NULL and MAYBE_NULL
			// give two values and stop the walk. A writing node is still tested for a check first.
			if (!hasWriteForVariable(node, variable) && (node.getPredecessors().size() <= 1 ||
					allDirectPredecessorsNullnessMatches(node, variable, nullnessFactsInOtherNodes))) {
				workList.addAll(node.getSuccessors());
			}
		}
		return false;
	}

	private static boolean allDirectPredecessorsNullnessMatches(ControlFlowNode node, String variableName,
																TwoDimHashMap<ControlFlowNode, String, ENullness> nullnessFactsInOtherNodes) {
		Set<ENullness> nullnessValues =
				node.getPredecessors().stream()
						.map(predecessor -> nullnessFactsInOtherNodes.getValue(predecessor, variableName))
						.collect(Collectors.toSet());
		// Up to one distinct value across all direct predecessors counts as a match.
		return nullnessValues.size() <= 1;
	}

	public static boolean hasWriteForVariable(ControlFlowNode node, String variable) {
		// Counts every write of the variable, including writes through dereferenced addresses.
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNullCheckedIn(ControlFlowNode node, String variable) {
		Condition condition = node.getCondition();
		return condition != null && condition.getNullCheckedVariables().contains(variable);
	}

	private static boolean isNullCheckedBackwards(String variable, ControlFlowNode statement) {
		Set<ControlFlowNode> seen = new HashSet<>();
		Stack<ControlFlowNode> workList = new Stack<>();

		// Starts at the predecessors because the forward search already covered the node itself.
		workList.addAll(statement.getPredecessors());
		while (!workList.isEmpty()) {
			ControlFlowNode node = workList.pop();
			if (seen.contains(node)) {
				continue;
			}
			seen.add(node);

			// The write test comes before the check test, so a node that both writes and checks
			// gives false; the first write reached on any branch ends the whole search, even if
			// other pending nodes hold a check.
			if (hasWriteForVariable(node, variable)) {
				return false;
			}
			if (isNullCheckedIn(node, variable)) {
				return true;
			}
			workList.addAll(node.getPredecessors());
		}
		return false;
	}

	/**
	 * Checks whether one of the given function names occurs as a top-level identifier in the given statement tokens
	 * before the first top-level opening brace or semicolon. If such a brace or semicolon comes first, the method
	 * returns <code>false</code>.
	 */
	public static boolean isFunctionCallTo(List<IToken> tokens, Set<String> functionNames) {
		// Tokens inside parentheses are skipped, so for foo ( malloc ( n ) ) ; the nested malloc
		// is ignored and the semicolon yields false.
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0,
				Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN));
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			if (!iterator.isTopLevel()) {
				continue;
			}

			if (token.getType() == ETokenType.IDENTIFIER && functionNames.contains(token.getText())) {
				return true;
			}

			if (EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON).contains(token.getType())) {
				return false;
			}
		}
		// An empty or exhausted token list without a match or terminator yields false.
		return false;
	}

	public static String createMessage(String dereferencedVariable) {
		return "The variable `" + dereferencedVariable +
				"` may contain a null value at this point and is dereferenced";
	}

}
