package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks if a variable assigned in a during state action is used in the condition
 * of an outgoing transition of that state.
 */
@Check(id = "cqse.jmaab.jc_0741", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowUpdateChartTransitionChartsCheck extends CheckImplementationBase {
	/** Constant representing the during state action type. */
	private static final Set<String> DURING_ACTIONS = Set.of("during", "du");

	/** Constant representing the description of the finding. */
	private static final String FINDING_MESSAGE = "Variable %s is assigned in a during action and used in the condition of an outgoing transition";

	/** Constant representing the recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION_MODIFY = FindingPropertyList.singleton("Recommended Action",
	"Either remove the variable from the condition action or from the during state action.");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel simulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (simulinkModel == null) {
			return;
		}
		for(SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(simulinkModel, false, false)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}
			StateflowBlock stateflowBlock = (StateflowBlock) block;
			StateflowChart chart = stateflowBlock.getChart();
			for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
				if (node instanceof StateflowState) {
					checkState((StateflowState) node);
				}
			}
		}
	}

	/**
	 * Extracts all variables that are assigned within the during state action.
	 * Checks if one of these variables is used in one of the outgoing transitions conditions.
	 * If found, a finding is created.
	 */
	private void checkState(StateflowState state) {
		List<StateflowStateAction> stateActions = StateflowCheckUtils.splitStateActionsFromStateLabel(state);
		Set<String> variables = new HashSet<>();
		for (StateflowStateAction action : stateActions) {
			// A state action counts only if one of its declaration tokens is "during" or "du";
			// entry, exit and other actions are skipped.
			if (action.actionDeclaration.stream().noneMatch(actionToken -> DURING_ACTIONS.contains(actionToken.getText()))) {
				continue;
			}
			List<IToken> actionCode = action.actionCode;
			for (int i = 0; i < actionCode.size(); i++) {
				IToken token = actionCode.get(i);
				// An assignment is an identifier followed directly by an EQ token. The bounds test
				// keeps the look-ahead inside the list when an identifier is the last token.
				// Compound forms such as "x += 1" are not matched.
				if (token.getType().isIdentifier() && (i + 1 < actionCode.size()) && ETokenType.EQ == actionCode.get(i + 1).getType()) {
					variables.add(token.getText());
				}
			}
		}
		// With no assigned variables there is nothing to look for in the transitions.
		if (! variables.isEmpty()) {
			// Findings are attached to the state, even when the matching condition sits on a
			// transition reached through junctions.
			QualifiedNameLocation location = buildLocation().forStateflowNode(state);
			usesVariableInOutgoingTransitionCondition(state, variables, location);
		}
	}

	/**
	 * Check if one of the given variables is used within the outgoing transitions for the given node,
	 * being the current state or junction.
	 */
	private void usesVariableInOutgoingTransitionCondition(StateflowNodeBase node, Set<String> stateVariables, QualifiedNameLocation findingLocation) {
		for (StateflowTransition transition : node.getOutTransitions()) {
			StateflowTransitionParts transitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
			for (IToken token : transitionParts.condition) {
				if (token.getType().isIdentifier() && stateVariables.contains(token.getText())) {
					context.buildFinding(String.format(FINDING_MESSAGE, token.getText()), findingLocation)
					.addFindingProperties(RECOMMENDED_ACTION_MODIFY).createAndStore();
					// The first match ends this call, so each call reports at most one finding. A
					// recursive call for a junction returns only to its caller, so the state can
					// still collect one finding per path.
					return;
				}
			}
			// Transitions that end at a junction are followed, so conditions on later segments of
			// a transition path are checked too. A junction loop has no visited set and would
			// recurse without end.
			if (transition.getDst() instanceof StateflowJunction) {
				usesVariableInOutgoingTransitionCondition(transition.getDst(), stateVariables, findingLocation);
			}
		}
	}
}
