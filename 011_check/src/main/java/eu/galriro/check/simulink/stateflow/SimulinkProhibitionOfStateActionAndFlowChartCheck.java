package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Reports states that have both a state action and a flow chart.
 */
@Check(id = "cqse.maab.jc_0762", languages = ELanguage.SIMULINK)
public class SimulinkProhibitionOfStateActionAndFlowChartCheck extends CheckImplementationBase {

	// FINDING DESCRIPTIONS

	private static final String STATE_ACTION_AND_FLOW_CHART_FINDING_MESSAGE = "The state %s has both an action as well as a flow chart";
	private static final FindingPropertyList STATE_ACTION_AND_FLOW_CHART_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Consider either removing the action or the flow chart.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}

			StateflowBlock stateflowBlock = (StateflowBlock) block;

			for (IStateflowNodeContainer<?> state : StateflowUtils.listFlowCharts(stateflowBlock.getChart(), false)) {
				// only flow charts inside states are of interest
				if (!(state instanceof StateflowState)) {
					continue;
				}

				StateflowState stateflowState = (StateflowState) state;

				// accept state if it does not use actions or actions are empty or only consist of comments
				List<StateflowStateAction> actions = StateflowCheckUtils.splitStateActionsFromStateLabel(stateflowState);
				if (containsNoStateActionOrOnlyComments(actions)) {
					continue;
				}

				// Stateflow-State has action contents and a flow chart
				buildFinding(String.format(STATE_ACTION_AND_FLOW_CHART_FINDING_MESSAGE, StateflowUtils.getStateName(stateflowState)),
						buildLocation().forStateflowNode(stateflowState)).addFindingProperties(STATE_ACTION_AND_FLOW_CHART_RECOMMENDED_ACTION)
								.createAndStore();
			}
		}
	}

	/**
	 * Returns whether the given actions are empty or consist of a single action with only comments or line breaks.
	 */
	private static boolean containsNoStateActionOrOnlyComments(List<StateflowStateAction> actions) {
		// state does not contain any action
		if (actions.isEmpty()) {
			return true;
		}
		// state contains more than one action -> it is unlikely that both are comments now ...
		if (actions.size() > 1) {
			return false;
		}

		StateflowStateAction stateAction = actions.get(0);
		// a single action counts as empty if it has no declaration and its code only consists of comments and line breaks
		return stateAction.actionDeclaration.isEmpty() && stateAction.actionCode.stream()
				.allMatch(token -> token.getType() == ETokenType.EOL || ETokenType.COMMENTS.contains(token.getType()));
	}
}
