package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks Stateflow data name lengths, reporting each chart data name at the first state or
 * transition that uses it, otherwise at the block.
 */
@Check(id = "cqse.jmaab.jc_0796", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowDataNameLengthCheck extends CheckImplementationBase {

	/** {@link CheckOption} for option maximumLength. */
	@CheckOption(name = "Maximum length of Stateflow data names", description = "The maximum number of characters for names of stateflow data.")
	private int maximumLength = 60;

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		for (StateflowBlock stateflowBlock : StateflowUtils.listStateflowBlocksDepthFirst(model)) {
			// MATLAB function blocks are skipped here; their data is not length-checked by this
			// check.
			if (StateflowUtils.isMatlabFunctionBlock(stateflowBlock)) {
				continue;
			}

			StateflowChart chart = stateflowBlock.getChart();

			List<StateflowNodeBase> stateflowNodes = StateflowUtils.listNodesRecursively(chart, false);
			// Data declared on nodes themselves is checked at its own node, independent of
			// chart-level data.
			checkDataNamesInStates(stateflowNodes);

			List<String> dataNames = StateflowUtils.extractDataNames(chart.getData());
			// Sorting in reverse order only fixes the order in which findings are produced; it
			// does not change which findings appear.
			dataNames.sort(Comparator.reverseOrder());
			for (String dataName : dataNames) {
				// States are searched before transitions, and each search stops at its first use,
				// so a used name is reported exactly once.
				if (!checkUsageOfChartDataNameInStates(dataName, stateflowNodes)
						&& !checkUsageOfChartDataNameInTransitions(dataName,
								StateflowUtils.getAllTransitions(chart, false))) {
					checkUnusedChartDataName(stateflowBlock, dataName);
				}
			}
		}
	}

	/** Checks the given list of stateflow nodes for data with invalid length. */
	private void checkDataNamesInStates(List<StateflowNodeBase> stateflowNodes) {
		for (StateflowNodeBase stateflowNode : stateflowNodes) {
			for (String dataName : StateflowUtils.extractDataNames(stateflowNode.getData())) {
				SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, dataName,
						"Data", buildLocation().forStateflowNode(stateflowNode));
			}
		}
	}

	/**
	 * Checks the length of a chart data name that is used neither in a state nor in a
	 * transition, reporting it at the Stateflow block.
	 */
	private void checkUnusedChartDataName(StateflowBlock stateflowBlock, String dataName) {
		SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, dataName, "Data",
				buildLocation().forSimulinkBlock(stateflowBlock));
	}

	/** Checks the given list of transitions for the given chart data name. */
	private boolean checkUsageOfChartDataNameInTransitions(String dataName, List<StateflowTransition> transitions) {
		for (StateflowTransition transition : transitions) {
			if (dataNameIsUsedInTransition(transition, dataName)) {
				SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, dataName, "Data",
						buildLocation().forStateflowTransition(transition));
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the given dataName is used in any part of the transitions label. If
	 * the transitions label is empty, {@code false} is returned.
	 */
	private static boolean dataNameIsUsedInTransition(StateflowTransition transition, String dataName) {
		// An empty label has nothing to split, so it is treated as not using the name.
		if (StringUtils.isEmpty(transition.getLabel())) {
			return false;
		}

		StateflowTransitionParts stateflowTransitionParts = StateflowCheckUtils.splitTransitionLabel(transition);
		// The name counts as used if it appears as an identifier in any of the four label parts.
		return dataNameIsUsedInScript(dataName, stateflowTransitionParts.eventOrMessage)
				|| dataNameIsUsedInScript(dataName, stateflowTransitionParts.condition)
				|| dataNameIsUsedInScript(dataName, stateflowTransitionParts.conditionAction)
				|| dataNameIsUsedInScript(dataName, stateflowTransitionParts.transitionAction);
	}

	/** Checks the given list of stateflow nodes for the given chart data name. */
	private boolean checkUsageOfChartDataNameInStates(String dataName, List<StateflowNodeBase> stateflowNodes) {
		for (StateflowNodeBase stateflowNode : stateflowNodes) {
			// Only states have action labels and EML scripts; junctions and other nodes are
			// skipped.
			if (!(stateflowNode instanceof StateflowState)) {
				continue;
			}

			List<StateflowStateAction> stateflowStateActions = StateflowCheckUtils
					.splitStateActionsFromStateLabel((StateflowState) stateflowNode);
			// This reads the embedded MATLAB script parameter, which may be absent or empty.
			String stateEMLScript = stateflowNode.getParameter("eml.script");
			if (dataNameIsUsedInStateLabel(dataName, stateflowStateActions)
					|| dataNameIsUsedInEMLScript(dataName, stateEMLScript)) {
				SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, dataName, "Data",
						buildLocation().forStateflowNode(stateflowNode));
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether a given {@link StateflowNodeBase} uses the given dataName in its
	 * state action label.
	 */
	private static boolean dataNameIsUsedInStateLabel(String dataName,
			List<StateflowStateAction> stateflowStateActions) {
		for (StateflowStateAction stateflowStateAction : stateflowStateActions) {
			if (dataNameIsUsedInScript(dataName, stateflowStateAction.actionCode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether a given {@link StateflowNodeBase} uses the given dataName in its
	 * Matlab script. If the Matlab script is empty, {@code false} is returned.
	 */
	private boolean dataNameIsUsedInEMLScript(String dataName, String script) {
		if (StringUtils.isEmpty(script)) {
			return false;
		}

		// Tokenising as MATLAB means a name that appears only inside a comment or a string does
		// not count as a use.
		return dataNameIsUsedInScript(dataName,
				ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath()));
	}

	/**
	 * Checks if the given tokens contain an identifier token whose text equals the
	 * given dataName.
	 */
	private static boolean dataNameIsUsedInScript(String dataName, List<IToken> tokens) {
		// Matching is exact and case-sensitive on identifier tokens, so "abc" does not match
		// "abcd" or "ABC".
		List<IToken> identifierTokens = TokenStreamUtils.findAllTokens(tokens, ETokenType.IDENTIFIER);
		return identifierTokens.stream().anyMatch((token) -> token.getText().equals(dataName));
	}

}
