/*
 * Checks the labels of transitions in every flow chart of every Stateflow chart of the model file.
 * execute finds the charts, and checkFlowChart gathers each chart's transitions once. For each
 * transition that is not commented out, the two option flags decide which of two checks run. The
 * transition-action check tokenizes the label as MATLAB and looks for a top-level slash. The
 * orientation check sorts the label by where '[' and '{' occur and compares that with the drawn
 * direction; a label with both an expression and an action gets its own finding instead.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks the transitions in Stateflow flow charts (MAAB db_0132). In particular the following points:
 * <ul>
 * <li>Condition action must be drawn vertically
 * <li>Condition expression must be drawn horizontally
 * <li>Condition action must not be mixed with a condition expression
 * </ul>
 * 
 * <p>Optionally, transition actions inside transitions also trigger findings.
 */
@Check(id = "cqse.maab.db_0132", languages = ELanguage.SIMULINK)
public class SimulinkOrientationOfTransitionsInFlowChartCheck extends CheckImplementationBase {

	/**
	 * Each message below is paired with the recommended-action property declared right after it,
	 * and each pair backs exactly one kind of finding.
	 */
	private static final String NON_HORIZONTAL_TRANSITION_WITH_CONDITION_FINDING_MESSAGE = "Conditional transition shall be drawn horizontally";
	private static final FindingPropertyList NON_HORIZONTAL_TRANSITION_WITH_CONDITION_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Draw the transition horizontally");

	private static final String NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_FINDING_MESSAGE = "Transition with condition actions shall be drawn vertically";
	private static final FindingPropertyList NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Draw the transition vertically");

	private static final String TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_FINDING_MESSAGE = "Transition shall not use condition expressions and conditions actions at the same time";
	private static final FindingPropertyList TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Separate the condition expressions and conditions actions");

	private static final String TRANSITION_WITH_TRANSITION_ACTION_FINDING_MESSAGE = "Transition with transition action in Stateflow chart";
	private static final FindingPropertyList TRANSITION_WITH_TRANSITION_ACTION_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Refactor the transition action of the transition");

	/**
	 * Both options default to true, so both checks run unless the configuration turns them off.
	 */
	@CheckOption(name = "Check for transition actions on Stateflow transitions", description = "If this option is enabled, transition actions on Stateflow transitions will trigger findings (corresponds to MAAB db_0132_a).")
	private boolean checkForTransitionActions = true;

	@CheckOption(name = "Check for orientation of Stateflow transitions", description = "If this option is enabled, transition with condition actions must be vertical "
			+ "and transitions with condition expressions must be horizontal. "
			+ "Transitions with condition actions and condition expressions are not allowed (corresponds to MAAB db_0132_b).")
	private boolean checkForTransitionOrientation = true;

	@Override
	public void execute() {
		// With no model for the file or no Stateflow machine there is nothing to inspect, so the
		// check ends without findings.
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		StateflowMachine machine = optionalSimulinkModel.get().getStateflowMachine();
		if (machine == null) {
			return;
		}
		for (StateflowChart chart : machine.getCharts(false)) {
			for (IStateflowNodeContainer<?> flowchart : StateflowUtils.listFlowCharts(chart, false)) {
				checkFlowChart(flowchart);
			}
		}
	}

	/** Checks the transitions of the nodes of the given flowchart */
	private void checkFlowChart(IStateflowNodeContainer<?> flowchart) {
		// collect incoming and outgoing transitions to avoid traversing each transition twice
		Set<StateflowTransition> transitions = new HashSet<>();
		// A transition is reached through whichever of its end nodes lies in this flow chart, so
		// transitions with only one end here are still included.
		for (StateflowNodeBase node : flowchart.getNodes()) {
			transitions.addAll(node.getInTransitions());
			transitions.addAll(node.getOutTransitions());
		}

		for (StateflowTransition transition : transitions) {
			// Commented-out transitions are skipped by both checks.
			if (StateflowUtils.isCommented(transition)) {
				continue;
			}
			if (checkForTransitionActions) {
				checkTransitionActionInTransition(transition);
			}
			if (checkForTransitionOrientation) {
				checkOrientationOfTransition(transition);
			}
		}
	}

	/** Creates a finding if the given transition contains a transition action. */
	private void checkTransitionActionInTransition(StateflowTransition transition) {
		if (containsTransitionAction(transition)) {
			buildFinding(TRANSITION_WITH_TRANSITION_ACTION_FINDING_MESSAGE, buildLocation().forStateflowTransition(transition))
					.addFindingProperties(TRANSITION_WITH_TRANSITION_ACTION_RECOMMENDED_ACTION).createAndStore();
		}
	}

	/** Check if the given transition contains a transition action in the transition label */
	private static boolean containsTransitionAction(StateflowTransition transition) {
		// Without a label there is no text that could hold a transition action.
		if (transition.getLabel() == null) {
			return false;
		}

		// The label is tokenized as MATLAB so that slashes inside braces or brackets can be told
		// apart from a top-level one.
		List<IToken> labelTokens = ScannerUtils.getTokens(transition.getLabel(), ELanguage.MATLAB, transition.toString());
		// Transition action starts with a top-level '/'
		int transitionActionStart = TokenStreamUtils.findFirstTopLevel(labelTokens, ETokenType.MATRIX_RIGHT_DIV,
				Arrays.asList(ETokenType.LBRACE, ETokenType.LBRACK), Arrays.asList(ETokenType.RBRACE, ETokenType.RBRACK));
		// -1 means there is no top-level slash. A slash as the last token has nothing after it, so
		// "[c]/" reports no action.
		if (transitionActionStart == -1 || labelTokens.size() <= transitionActionStart + 1) {
			return false;
		}

		// slashes that look like the start of a C comment are not treated as transition action
		boolean startTokensLookLikeCComment = labelTokens.get(transitionActionStart + 1).getType() == ETokenType.MATRIX_RIGHT_DIV
				&& labelTokens.get(transitionActionStart).getEndOffset() + 1 < labelTokens.get(transitionActionStart + 1).getOffset();
		// The result is false only when the token after the slash is another slash whose start
		// offset exceeds the first slash's end offset plus one; any other following token makes
		// the slash count as a transition action.
		return !startTokensLookLikeCComment;
	}

	/** Checks the orientation of the transitions */
	private void checkOrientationOfTransition(StateflowTransition transition) {
		// Both flags are computed from the raw label string by character positions, not from the
		// tokens used above.
		boolean hasConditionExpression = hasConditionExpression(transition);
		boolean hasConditionAction = hasConditionAction(transition);

		// A label with both parts gets only this finding, and its orientation is not checked.
		if (hasConditionExpression && hasConditionAction) {
			buildFinding(TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_FINDING_MESSAGE, buildLocation().forStateflowTransition(transition))
					.addFindingProperties(TRANSITION_WITH_CONDITION_EXPRESSION_AND_ACTION_RECOMMENDED_ACTION).createAndStore();
		} else {

			// Layout data is only read here, because the combined case above does not need it.
			TransitionLayoutData transitionLayoutData = transition.obtainLayoutData();
			// Only one of the two flags can be true in this branch. Transitions without a source
			// node, and those whose source lies inside a loop, are exempt from both orientation
			// findings.
			if (hasConditionExpression && !StateflowUtils.isHorizontalTransition(transitionLayoutData) && transition.getSrc() != null
					&& !StateflowUtils.isInsideLoop(transition.getSrc())) {
				buildFinding(NON_HORIZONTAL_TRANSITION_WITH_CONDITION_FINDING_MESSAGE, buildLocation().forStateflowTransition(transition))
						.addFindingProperties(NON_HORIZONTAL_TRANSITION_WITH_CONDITION_RECOMMENDED_ACTION).createAndStore();
			} else if (hasConditionAction && !StateflowUtils.isVerticalTransition(transitionLayoutData) && transition.getSrc() != null
					&& !StateflowUtils.isInsideLoop(transition.getSrc())) {
				buildFinding(NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_FINDING_MESSAGE, buildLocation().forStateflowTransition(transition))
						.addFindingProperties(NON_VERTICAL_TRANSITION_WITH_CONDITION_ACTION_RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

	/**
	 * A label has a condition expression if it contains a '[' that occurs before any '{', e.g.:<br>
	 * [...]-> Condition Expression<br>
	 */
	private static boolean hasConditionExpression(StateflowTransition transition) {
		String label = transition.getLabel();
		if (label == null) {
			return false;
		}
		// bracketIndex holds the position of '{' and braceIndex that of '['. For "[c]{a=1;}",
		// braceIndex 0 is less than bracketIndex 3, so the result is true; "{a=1;}" has no '[' and
		// gives false.
		int bracketIndex = label.indexOf("{");
		int braceIndex = label.indexOf("[");
		return braceIndex != -1 && (bracketIndex == -1 || braceIndex < bracketIndex);
	}

	/**
	 * A condition action has the following structure: [...]{...}-> e.g.: <br>
	 * [...]{...}-> Condition Action<br>
	 */
	private static boolean hasConditionAction(StateflowTransition transition) {
		String label = transition.getLabel();
		// Without any '{' there can be no condition action.
		if (label == null || label.contains("{") == false) {
			return false;
		}
		int bracketIndex = label.indexOf("{");
		// Only the first '{' is examined. "[c]/{a=1;}" has '/' before it and gives false, while
		// "[c]{a=1;}" gives true and, since it also has an expression, triggers the combined
		// finding.
		boolean hasPrefixedSlash = hasPrefixedSlash(label, bracketIndex);
		return !hasPrefixedSlash;
	}

	/** Checks, if the character at the given index is prefixed with a slash */
	private static boolean hasPrefixedSlash(String transitionLabel, int characterIndex) {
		// Index 0 has no preceding character, so the check returns false rather than reading index
		// -1.
		return characterIndex > 0 && transitionLabel.charAt(characterIndex - 1) == '/';
	}
}
