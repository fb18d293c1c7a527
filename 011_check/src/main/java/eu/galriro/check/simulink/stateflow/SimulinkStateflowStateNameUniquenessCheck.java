package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether all names of the states in a Stateflow chart are unique. See
 * {@value SimulinkStateflowStateNameUniquenessCheck#FINDING_MESSAGE} for the
 * exact message.
 */
@Check(id = "cqse.jmaab.jc_0730", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowStateNameUniquenessCheck extends CheckImplementationBase {

	// MessageFormat pattern: {0} is the duplicated state name and {1} is the last path segment of
	// the chart name.
	private static final String FINDING_MESSAGE = "State name `{0}` is not unique in the Stateflow chart `{1}`";

	/** Shared recommended action text */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Rename the state to have a unique name.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null || model.getStateflowMachine() == null) {
			return;
		}

		for (StateflowChart chart : model.getStateflowMachine().getCharts(false)) {
			checkStateflowChart(chart);
		}
	}

	/**
	 * Iterates over the states of the Stateflow and stores them with their
	 * name in a map. If multiple StateflowNodes with the same name exist in this
	 * Stateflow chart, this method creates findings.
	 * 
	 * @param chart
	 *             Stateflow Chart to check
	 */
	private void checkStateflowChart(StateflowChart chart) {

		// One key per state name, with the states sharing that name collected in its list;
		// duplicates are detected afterwards and not while adding.
		ListMap<String, StateflowNodeBase> statesByNames = new ListMap<>();

		// Uniqueness is checked across the whole chart, so two states with the same name under
		// different parents still clash.
		for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
			if (!state.isRegularState()) {
				// We don't care here about the visuals. Therefore, we (deliberately) ignore
				// transitions, boxes, and text since we cannot assign a specific role to them
				continue;
			}

			String name = StateflowUtils.getStateName(state);

			// Even though it is unlikely, it is possible that there is a substate without a label or an empty one.
			// We don't check for uniqueness in this case.
			if (name == null) {
				continue;
			}
			// Names are compared exactly, so names that differ only in letter case count as
			// different.
			statesByNames.add(name, state);
		}
		createFindingsForDuplicates(chart, statesByNames);
	}

	/**
	 * Check list of states from a Stateflow chart for multiple entries with same name. If there are states with same
	 * name, a finding to each StateflowNode in this list is created.
	 * 
	 * @param chart
	 *           Stateflow Chart that contains the states
	 * @param statesByNames
	 *           A map with names as keys, and the list of StateflowNodes with this name as value.
	 */
	private void createFindingsForDuplicates(StateflowChart chart, ListMap<String, StateflowNodeBase> statesByNames) {

		for (String label : statesByNames.getKeys()) {
			List<StateflowNodeBase> nodesWithLabel = statesByNames.getCollection(label);

			// Every state in a clashing group is reported, so two equal names produce two
			// findings.
			if (nodesWithLabel.size() > 1) {
				// If there is more than one state with the same name, we report a
				// finding for
				// each block of that name
				String chartName = StringUtils.getLastPart(chart.getName(), "/");
				for (StateflowNodeBase node : nodesWithLabel) {
					buildFinding(MessageFormat.format(FINDING_MESSAGE, label, chartName),
							buildLocation().forStateflowNode(node)).addFindingProperties(RECOMMENDED_ACTION)
									.createAndStore();
				}
			}
		}
	}
}
