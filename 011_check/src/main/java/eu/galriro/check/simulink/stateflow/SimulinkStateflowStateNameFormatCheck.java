package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether the Stateflow node names are written in the required format. See
 * {@value SimulinkStateflowStateNameFormatCheck#FINDING_MESSAGE} for the exact message.
 */
@Check(id = "cqse.jmaab.jc_0731", languages = { ELanguage.SIMULINK })
public class SimulinkStateflowStateNameFormatCheck extends CheckImplementationBase {

	// String.format template; %s receives the part of the state label before the first line break.
	private static final String FINDING_MESSAGE = "Stateflow state name %s ends with a /";

	/** Shared recommended action text */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Remove / (slashes) at the end of the state name.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return;
		}

		// The machine was checked for null above, so this second getStateflowMachine() call
		// returns the same non-null machine.
		for (StateflowChart chart : model.getStateflowMachine().getCharts(false)) {
			checkChart(chart);
		}
	}

	/**
	 * Recursively iterates over all Stateflow nodes of the chart. If a Stateflow node is a {@link StateflowState} its
	 * name is checked.
	 * 
	 * @param chart
	 *            The chart of interest.
	 */
	private void checkChart(StateflowChart chart) {

		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			if (node instanceof StateflowState) {
				checkNodeName((StateflowState) node);
			}
		}
	}

	/**
	 * Creates a finding if the Stateflow node name does not match the naming convention defined in the check id.
	 * 
	 * @param node
	 *            Stateflow node whose name must be in a specific format
	 */
	private void checkNodeName(StateflowState node) {
		String label = node.getLabel();

		if (label != null) {

			// The label text contains the two characters backslash and n rather than a real
			// newline, so "A/\nentry: x=1;" yields "A/". With no break present, the whole label is
			// the name.
			String name = label.split("[\\\\][n]")[0];
			// Only a trailing slash is reported; slashes elsewhere in the name are allowed.
			if (name.endsWith("/")) {
				buildFinding(String.format(FINDING_MESSAGE, name), buildLocation().forStateflowNode(node))
						.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}
}
