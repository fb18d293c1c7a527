package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;

/**
 * <p>
 * Checks that all Stateflow charts use the configured state machine type.
 * </p>
 */
@Check(id = "cqse.hism.hisf_0001", languages = { ELanguage.SIMULINK })
public class SimulinkStateMachineTypeCheck extends CheckImplementationBase {

	/** Name of the classic state machine type, used as default. */
	private static final String CLASSIC_MACHINE_TYPE = "Classic";

	/** The suffix that is stripped from the stored state machine type. */
	private static final String MACHINE_SUFFIX = "_MACHINE";

	// The comparison below ignores case, so "moore" matches a parsed "MOORE".
	@CheckOption(name = "Expected State Machine type", description = "The state machine type that all Stateflow "
			+ "charts shall use. Valid values are Classic, Mealy and Moore.")
	private String expectedStateMachineType = CLASSIC_MACHINE_TYPE;

	/** The recommend action for all findings of this check. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set the state machine type to the configured one for this chart.");

	@Override
	public void execute() {
		SimulinkModel simulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (simulinkModel == null || simulinkModel.getStateflowMachine() == null) {
			return;
		}

		for (StateflowChart chart : simulinkModel.getStateflowMachine().getCharts(false)) {
			// Charts whose block sits inside a Stateflow chart block are skipped, so only the
			// outer chart is checked.
			if (canSkip(chart)) {
				continue;
			}

			String stateMachineType = getStateMachineType(chart);
			// The check compares against the parsed type, e.g. a stored "MEALY_MACHINE" becomes
			// "MEALY" and matches the option value "Mealy".
			if (!stateMachineType.equalsIgnoreCase(expectedStateMachineType)) {
				buildFinding("State machine type is not set to " + expectedStateMachineType, buildLocation()
						.forSimulinkBlock(chart.getStateflowBlock())).addFindingProperties(RECOMMENDED_ACTION)
								.createAndStore();
			}
		}
	}

	/** Determines if the given chart can be skipped (that is, it is a chart in a chart block). */
	private static boolean canSkip(StateflowChart chart) {
		// A null chart is treated as skippable so the loop never dereferences it.
		if (chart == null) {
			return true;
		}

		StateflowBlock stateflowBlock = chart.getStateflowBlock();
		SimulinkBlock parent = stateflowBlock.getParent();

		return parent != null && parent.isStateflowChartBlock();
	}

	/**
	 * Returns the PARSED state machine type. The machine suffix is stripped.
	 */
	private static String getStateMachineType(StateflowChart chart) {
		String stateMachineType = chart.getParameter("stateMachineType");

		// By default, stateMachineType is null if it is Classic
		if (stateMachineType == null) {
			// A missing parameter means the chart uses the default type, so it is reported as
			// Classic rather than skipped.
			return CLASSIC_MACHINE_TYPE;
		}

		return StringUtils.stripSuffix(stateMachineType, MACHINE_SUFFIX);
	}
}
