/*
 * Checks a Simulink model's settings for Stateflow debugging, one finding per problem. It reads
 * two model-level diagnostics through the external configuration set helper. It reads the
 * cycle-detection digit on the Stateflow machine and two diagnostic parameters on every truth
 * table inside Stateflow blocks. Model-level findings are placed on the whole element; truth-table
 * findings are placed on the table's node.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.simulink.utils.ExternalConfigSetUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.SimulinkConfigSet;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Implements the check HISF_0011 ("Enable Debugging options").
 */
@Check(id = "cqse.hism.hisf_0011", languages = ELanguage.SIMULINK, phases = { SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class })
public class SimulinkStateflowDebuggingOptionsCheck extends CheckImplementationBase {

	// Shared immutable property lists, one per kind of finding, reused across all findings of that
	// kind.
	private static final FindingPropertyList RECOMMENDED_ACTION_WRAP_ON_OVERFLOW = FindingPropertyList.singleton(
			"Recommended Action", "Set the configuration parameter \"Wrap on overflow\" to \"error\"");
	private static final FindingPropertyList RECOMMENDED_ACTION_SIMULATION_RANGE_CHECKING = FindingPropertyList
			.singleton("Recommended Action", "Set the configuration parameter \"Simulation range checking\" to \"error\"");
	private static final FindingPropertyList RECOMMENDED_ACTION_UNDERSPECIFICATION = FindingPropertyList.singleton("Recommended Action",
			"Set the parameter \"Underspecification\" to \"error\"");
	private static final FindingPropertyList RECOMMENDED_ACTION_OVERSPECIFICATION = FindingPropertyList.singleton("Recommended Action",
			"Set the parameter \"Overspecification\" to \"error\"");
	private static final FindingPropertyList RECOMMENDED_ACTION_DETECT_CYCLES = FindingPropertyList.singleton("Recommended Action",
			"Enable the \"Diagnostics &gt; Detect Cyclical Behavior\" option in the stateflow chart view");

	@Override
	public void execute() {

		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		// Library and subsystem models yield no findings at all, including none for truth tables.
		if ((model == null) || model.isLibraryModel() || model.isSubsystem()) {
			return;
		}

		// Null when no external configuration set is found; the null is passed on to both
		// parameter lookups below.
		SimulinkConfigSet externalConfigSet = ExternalConfigSetUtils.getExternalConfigSet(model, context).orElse(null);

		Optional<String> wrapOnOverflow = ExternalConfigSetUtils.getParameter(model, externalConfigSet, "IntegerOverflowMsg");
		// An absent parameter and any value other than "Error" (compared ignoring case) both raise
		// a finding; "error" passes, "warning" does not.
		if (wrapOnOverflow.filter(value -> "Error".equalsIgnoreCase(value)).isEmpty()) {
			buildFinding("The configuration parameter \"Wrap on overflow\" is not set to \"error\"", buildLocation().forElement())
					.addFindingProperties(RECOMMENDED_ACTION_WRAP_ON_OVERFLOW).createAndStore();
		}

		Optional<String> simulationRangeChecking = ExternalConfigSetUtils.getParameter(model, externalConfigSet, "SignalRangeChecking");
		if (simulationRangeChecking.filter(value -> "Error".equalsIgnoreCase(value)).isEmpty()) {
			buildFinding("The configuration parameter \"Simulation range checking\" is not set to \"error\"",
					buildLocation().forElement()).addFindingProperties(RECOMMENDED_ACTION_SIMULATION_RANGE_CHECKING).createAndStore();
		}

		// Models without a Stateflow machine skip only the cycle check; the truth-table scan below
		// still runs.
		StateflowMachine stateflowMachine = model.getStateflowMachine();
		if (stateflowMachine != null && !isCycleDetectionOn(stateflowMachine)) {
			buildFinding("The \"Detect Cyclical Behavior\" option is disabled", buildLocation().forElement())
					.addFindingProperties(RECOMMENDED_ACTION_DETECT_CYCLES).createAndStore();
		}
		checkTruthTableDiagnostics(model);
	}

	private void checkTruthTableDiagnostics(SimulinkModel model) {
		// Only blocks that are StateflowBlock instances are examined; every other block in the
		// depth-first list is skipped.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
		for (SimulinkBlock block : blocks) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}

			StateflowBlock stateflowBlock = (StateflowBlock) block;
			// Every node of the chart is listed, and all except truth tables are filtered out in
			// the loop.
			List<StateflowNodeBase> truthTables = StateflowUtils.listNodesRecursively(stateflowBlock.getChart(), false);
			for (StateflowNodeBase truthTable : truthTables) {
				if (!(truthTable instanceof StateflowTruthTable)) {
					continue;
				}

				// Each truth table is checked twice, so one table can produce two findings.
				checkTruthTableParameter(truthTable, "truthTable.diagnostic.overSpecification",
						"The parameter \"Overspecification\" of truth table is not set to \"error\"", RECOMMENDED_ACTION_OVERSPECIFICATION);
				checkTruthTableParameter(truthTable, "truthTable.diagnostic.underSpecification",
						"The parameter \"Underspecification\" of truth table is not set to \"error\"", RECOMMENDED_ACTION_UNDERSPECIFICATION);
			}
		}
	}

	// Generic helper for any node parameter; the variable name below is reused for both
	// specification parameters.
	private void checkTruthTableParameter(StateflowNodeBase node, String parameterName, String findingMessage,
			FindingPropertyList recommendedAction) {
		String overSpecification = node.getParameter(parameterName);
		// A missing parameter or the exact string "0" produces no finding; any other value,
		// including an empty string, produces one.
		if (overSpecification == null || overSpecification.equals("0")) {
			return;
		}

		buildFinding(findingMessage, buildLocation().forStateflowNode(node)).addFindingProperties(recommendedAction).createAndStore();
	}

	/**
	 * The `debug.runTimeCheck` has a value of -1, not -1xxxxxx. Per default, the 6th digit is 1, so we set default to 1.
	 */
	private static boolean isCycleDetectionOn(StateflowMachine stateflowMachine) {
		// A null or short value counts as enabled, so a missing parameter never raises a finding.
		String value = stateflowMachine.getParameter("debug.runTimeCheck");
		// The index-6 character exists only when the string has at least seven characters; "-1"
		// has two, so it returns true.
		if (value == null || value.length() <= 6) {
			return true;
		}

		// Index 6 is the seventh character; for "-100000" that character is '0', so detection
		// counts as off.
		return value.charAt(6) == '1';
	}

}
