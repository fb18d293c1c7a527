package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Reports return values of graphical functions that are assigned in more than one transition.
 */
@Check(id = "cqse.maab.jc_0511", languages = ELanguage.SIMULINK)
public class SimulinkReturnValueOfStateflowGraphicalFunctionCheck extends CheckImplementationBase {

	// FINDING DESCRIPTIONS

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set the value in only one transition in the graphical function.");

	/**
	 * Greedy match from the first '{' to the last '}', so "{a=1}x{b=2}" yields one group
	 * "a=1}x{b=2" and only "a" is found before the first '='.
	 */
	private static final Pattern ACTION_PATTERN = Pattern.compile("\\{(.*)\\}");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		// search in sub-systems
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Only subsystem blocks that are Stateflow blocks hold the charts with graphical
			// functions.
			if (block.isOfType("SubSystem") && block instanceof StateflowBlock) {
				checkGraphicalFunctionsInStateflowBlock((StateflowBlock) block);
			}
		}
	}

	private void checkGraphicalFunctionsInStateflowBlock(StateflowBlock block) {
		List<StateflowState> graphicalFunctions = extractGraphicalFunctions(block);
		for (StateflowState graphicalFunction : graphicalFunctions) {
			CounterSet<String> returnVarAssignments = countReturnVarAssignments(graphicalFunction);
			for (String returnVar : returnVarAssignments.getKeys()) {
				// A count above one means the variable is assigned in more than one incoming
				// transition of the function.
				if (returnVarAssignments.getValue(returnVar) > 1) {
					buildFinding("Return value " + MarkupUtils.formatAsSourceCode(returnVar) + " of graphical function is assigned multiple times",
							buildLocation().forStateflowNode(graphicalFunction)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
				}
			}
		}
	}

	/**
	 * Counts all assignment of a return variables that happen inside a given graphical function. Returns a counter set
	 * containing all return variables (and how many times they have been assigned in the graphical function. If the
	 * function contains an assignment to a variable which looks like a return variable, but it is not part of a
	 * graphical function signature, then it won't be included in the counter set (because it hasn't been a return
	 * variable in the first place...).
	 */
	private static CounterSet<String> countReturnVarAssignments(StateflowState graphicalFunction) {
		String signature = graphicalFunction.getParameter("labelString");

		Set<String> returnVariables = extractReturnVariablesFromSignature(signature);

		CounterSet<String> returnVarAssignments = new CounterSet<>();
		for (StateflowNodeBase subNode : graphicalFunction.getNodes()) {
			// it is possible to assign return variables also in transitions.
			for (StateflowTransition transition : subNode.getInTransitions()) {
				String transitionLabel = transition.getParameter("labelString");
				for (String varAssignedInNode : extractAssignedVariablesFromLabel(transitionLabel)) {
					// Assignments to names that are not outputs of the signature, e.g. local
					// variables, are ignored.
					if (returnVariables.contains(varAssignedInNode)) {
						// Each transition counts at most once per variable, because the label's
						// names are a set; "{y=1; y=2}" adds one to y.
						returnVarAssignments.inc(varAssignedInNode);
					}
				}
			}
		}
		return returnVarAssignments;
	}

	/**
	 * This method searches for action statements inside a label string. If any actions occur, then it scans for
	 * assigned variables and returns them.
	 */
	private static Set<String> extractAssignedVariablesFromLabel(String labelString) {
		if (labelString == null) {
			return Collections.emptySet();
		}

		Set<String> assignedVariables = new HashSet<>();
		Matcher actionPatternMatcher = ACTION_PATTERN.matcher(labelString);
		while (actionPatternMatcher.find()) {
			String action = actionPatternMatcher.group(1);
			assignedVariables.addAll(extractAssignedVariableNames(action));
		}
		return assignedVariables;
	}

	/**
	 * Extracts all return variables from the function definition in a given signature.
	 */
	private static Set<String> extractReturnVariablesFromSignature(String signature) {
		if (signature == null) {
			return Collections.emptySet();
		}

		signature = signature.trim();

		// The signature "[a,b] = f(x)" gives outputs a and b; a signature without '=' has no
		// return values.
		return extractAssignedVariableNames(signature);
	}

	/**
	 * Extracts a set of assigned variables. If no assignment occurred, then returns an empty set.
	 *
	 * @example <ul>
	 *          <li>"bool = true" returns ['bool']</li>
	 *          <li>"[a,b,c] = func(d)" returns ['a', 'b', 'c']</li>
	 *          <li>"i = i + 1" return ['i']</li>
	 *          </ul>
	 */
	private static Set<String> extractAssignedVariableNames(String statement) {
		// Only the text before the first '=' is examined, so "a == b" gives "a" as an assigned
		// name.
		int returnVarEnd = statement.indexOf("=");
		if (returnVarEnd == -1) {
			// we have no assignment statement
			return Collections.emptySet();
		}
		statement = statement.substring(0, returnVarEnd);
		if (statement.startsWith("[")) {
			// group assignment
			int returnVarsEnd = statement.indexOf("]");
			if (returnVarsEnd == -1) {
				// group assignment without closing bracket
				return Collections.emptySet();
			}
			// "[a, b]" splits into "a" and "b"; an empty pair "[]" gives one empty name.
			String[] returnVars = statement.substring(1, returnVarsEnd).split(",");
			for (int i = 0; i < returnVars.length; i++) {
				returnVars[i] = returnVars[i].trim();
			}
			return CollectionUtils.asHashSet(returnVars);
		}
		// The substring is already cut at '=', so this only trims the single name, e.g. " y "
		// becomes "y".
		return Collections.singleton(statement.substring(0, returnVarEnd).trim());
	}

	/*
	 * Graphical functions are identified as Stateflow-States of type FUNC_STATE that contain Connective-Junction nodes.
	 */
	private static List<StateflowState> extractGraphicalFunctions(StateflowBlock stateflowBlock) {
		List<StateflowState> graphicalFunctions = new ArrayList<>();
		List<StateflowNodeBase> nodes = StateflowUtils.listNodesRecursively(stateflowBlock.getChart(), false);
		for (StateflowNodeBase node : nodes) {
			// A null "type" parameter would throw here; every node is assumed to have one.
			if (node.getParameter("type").equals("FUNC_STATE") && node instanceof StateflowState) {
				UnmodifiableSet<StateflowNodeBase> subNodes = ((StateflowState) node).getNodes();
				// A function state holding at least one connective junction is treated as
				// graphical; the emptiness test adds nothing beyond anyMatch.
				if (!subNodes.isEmpty() && subNodes.stream().anyMatch(n -> n.getParameter("type").equals("CONNECTIVE_JUNCTION"))) {
					graphicalFunctions.add((StateflowState) node);
				}
			}
		}
		return graphicalFunctions;
	}

}
