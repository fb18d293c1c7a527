package eu.galriro.check.simulink.stateflow;

import com.google.common.collect.Ordering;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** This check comprises MAAB rule jc_0733 (Define state action types in the correct order). */
@Check(id = "cqse.jmaab.jc_0733", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowOrderOfActionTypesCheck extends CheckImplementationBase {

	/** The recommended action for all kinds of incorrect orders of state actions */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Rearrange the state action types in the following order: entry (en), during (du), exit (ex).");
	private static final String BASIC_ACTION_TYPES_FINDING_MESSAGE = "Stateflow state contains basic state action types in the wrong order";
	private static final String COMBINED_ACTION_TYPES_FINDING_MESSAGE = "Stateflow state contains combined state action types in the wrong order";

	@CheckOption(description = "If this option is enabled, combined state actions will also be checked for correct order (corresponds to MAAB jc_0733_b).", name = "Check combined state actions")
	private boolean checkCombinedActionTypes = true;

	@Override
	public void execute() {
		@SuppressWarnings("OptionalGetWithoutIsPresent")
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		SimulinkModel model = optionalSimulinkModel.get();
		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(model, false)) {
			for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
				if (node instanceof StateflowState) {
					checkStateflowState((StateflowState) node);
				}
			}
		}
	}

	/**
	 * Makes multiple checks of the given {@code state}. Looks at the order of basic state actions and if enabled
	 * the order of state actions that contain multiple types.
	 */
	private void checkStateflowState(StateflowState state) {
		// identifiers receives one ordering key per standard action, in label order, and these
		// keys are then checked together.
		List<StateflowStateAction> stateActions = StateflowCheckUtils.splitStateActionsFromStateLabel(state);
		List<String> identifiers = new ArrayList<>();
		for (StateflowStateAction stateAction : stateActions) {

			List<IToken> actionDeclarations = stateAction.actionDeclaration;
			List<String> actionStrings = actionDeclarations.stream().map(IToken::getText).collect(Collectors.toList());

			// An action is skipped only when none of its declarations is a standard type. A
			// combined action that mixes in custom names is still checked.
			if (actionStrings.stream().noneMatch(StateflowStateAction.BASIC_STATEFLOW_STATE_ACTION_TYPES::contains)) {
				/* Ignore custom actions */
				continue;
			}

			boolean isCombinedAction = actionDeclarations.size() > 1;
			if (isCombinedAction && checkCombinedActionTypes) {
				// A combined declaration such as "en, du" is first checked for order within
				// itself, but only when the option is on.
				checkStateActionOrders(actionStrings, state, COMBINED_ACTION_TYPES_FINDING_MESSAGE);
			}
			// A combined action stands in the overall order for its latest type. Example: "en, ex"
			// is treated as "ex".
			identifiers.add(getLowestBasicActionType(actionStrings));
		}
		checkStateActionOrders(identifiers, state, BASIC_ACTION_TYPES_FINDING_MESSAGE);
	}

	/**
	 * Returns the action type used for ordering: the single declaration, or otherwise the latest of exit, during and
	 * entry contained in the declarations.
	 */
	private static String getLowestBasicActionType(List<String> actionDeclarations) {
		if (actionDeclarations.size() == 1) {
			// A single declaration is returned as written, long form or short. Mapping it to an
			// order is left to EStateflowStateActionType.fromString.
			return actionDeclarations.get(0);
		}

		if (actionDeclarations.contains("exit") || actionDeclarations.contains("ex")) {
			return "ex";
		}
		if (actionDeclarations.contains("during") || actionDeclarations.contains("du")) {
			return "du";
		}

		return "en";
	}

	/**
	 * Checks if the given {@code stateActions} are in increasing order according to the enum order. Adds a finding with
	 * the given {@code findingsMessage} if not.
	 */
	private void checkStateActionOrders(List<String> stateActions, StateflowState state, String findingsMessage) {
		// Strings that fromString cannot map are dropped, so unknown names never cause a finding.
		// An empty list or a list of one counts as ordered.
		List<EStateflowStateActionType> actionTypes = stateActions.stream().map(EStateflowStateActionType::fromString)
				.flatMap(Optional::stream).collect(Collectors.toList());

		// isOrdered accepts equal neighbours, so two "du" actions in a row are not reported.
		if (!Ordering.natural().isOrdered(actionTypes)) {
			buildFinding(findingsMessage, buildLocation().forStateflowNode(state)).addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}
}
