package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Optional;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.SimulinkPortBuilder;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Multiport Switch block checks (refers to 'jc_0630')
 *
 * Requirements:
 * - Switch blocks shall have at least two data ports.
 * - Switch blocks shall have an unsigned integer type as input for the control-input port.
 * - Data port order is configured correctly.
 */
@Check(id = "cqse.jmaab.jc_0630", languages = { ELanguage.SIMULINK })
public class SimulinkMultiportSwitchDataPortsCheck extends CheckImplementationBase {

	/** A configuration option to decide to check requirement jc_0630_a. */
	@CheckOption(name = "Multiport Switch block - Force at least two data ports (jc_0630_a)",
			description = "If set, Multiport Switch blocks shall have at least 2 data ports.")
	private boolean forceAtLeastTwoDataPorts = true;

	/** A configuration option to decide to check requirement jc_0630_b. */
	@CheckOption(name = "Multiport Switch block - Force unsigned integer type as control input (jc_0630_b)",
			description = "If set, Multiport Switch blocks shall have an unsigned integer type as input to the control-input port.")
	private boolean forceUnsignedIntControlInputType = true;

	/** A configuration option to decide to check requirement jc_0630_c. */
	@CheckOption(name = "Multiport Switch block - Check data port order (jc_0630_c)",
			description = "If set, Multiport Switch blocks shall have the following configuration if parameter *Data port order* is set to 'Specify indices':\n"
					+ "  - parameter *Data port for default case* shall be set to 'Additional data port',\n"
					+ "  - parameter *Diagnostic for default case* shall be set to 'None'.")
	private boolean forceDataPortOrder = true;

	/** A finding property list describing the recommended action to ensure that each Switch block has at least two data ports. */
	private static final FindingPropertyList RECOMMENDED_ACTION_ONLY_ONE_DATA_PORT = FindingPropertyList.singleton(
			"Recommended Action",
			"Ensure that the Multiport Switch block has at least two data ports."
			);

	/** A finding property list describing the recommended action to configure the data port order of a Switch block correctly. */
	private static final FindingPropertyList RECOMMENDED_ACTION_INVALID_DATA_PORT_ORDER = FindingPropertyList.singleton(
			"Recommended Action",
		"Set parameter 'Data port for default case' to 'Additional data port' and parameter 'Diagnostics for default case' to 'None' for the Multiport Switch block.");

	// Format string for the jc_0630_b finding; the %s receives the control input type already
	// formatted as source code.
	private static final String CONTROL_INPUT_FINDING = "Multiport Switch block has a control input of type %s (requires an unsigned int)";

	private static final FindingPropertyList CONTROL_INPUT_RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Use an unsigned integer type as control input to the switch block.");

	// Runs each enabled jc_0630 sub-check on every Multiport Switch block in the model file,
	// visiting blocks depth first.
	@Override
	public void execute() {
		// Only continue if any jc_0630 option is enabled
		if (!forceAtLeastTwoDataPorts && !forceDataPortOrder && !forceUnsignedIntControlInputType) {
			return;
		}

		// Without a Simulink model for this file there is nothing to check, so no finding is
		// produced.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Get inferred signal types of the current model for jc_0630_b
		Optional<SimulinkResolvedDataTypes> signalTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile();

		// Search for Multiport Switch blocks in the model
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("MultiPortSwitch"),
				false, false)) {
			if (forceAtLeastTwoDataPorts) {
				checkNumberOfDataPorts(block);
			}
			// Without resolved signal types the control input type is unknown, so jc_0630_b is
			// skipped silently and the other checks still run.
			if (forceUnsignedIntControlInputType && signalTypes.isPresent()) {
				checkControlInputType(block, signalTypes.get());
			}
			if (forceDataPortOrder) {
				checkDataPortOrder(block);
			}
		}
	}

	// Reports the block when it has at most two inports. The count includes the control port, so
	// two inports mean only one data port.
	private void checkNumberOfDataPorts(SimulinkBlock block) {
		// Count the in-ports (control port included) of the current Switch block
		long numberOfInports = block.getInPorts().stream()
				.filter(port -> port.getPortType() == SimulinkPortBuilder.EPortType.INPORT)
				.count();

		// Requirement jc_0630_a: Switch blocks shall have at least two data ports
		if (numberOfInports <= 2) {
			// A block with exactly three inports (one control plus two data ports) passes; two or
			// fewer are reported.
			buildFinding("Multiport Switch block has less than two data ports",
					buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION_ONLY_ONE_DATA_PORT)
							.createAndStore();
		}
	}

	// Reports a non-unsigned control input type. Missing, empty, "Unknown" and "NOT_CONNECTED"
	// types are skipped because they cannot be judged.
	private void checkControlInputType(SimulinkBlock block, SimulinkResolvedDataTypes signalTypes) {
		String controlPortInputDataType = signalTypes.getInputDataType(block,
				SimulinkDataTypeUtils.getInputControlPortNumber(block));
		if (controlPortInputDataType != null
				&& !controlPortInputDataType.isEmpty()
				&& !controlPortInputDataType.equals("Unknown")
				&& !controlPortInputDataType.equals("NOT_CONNECTED")) {
			// Requirement jc_0630_b: Switch blocks shall have an unsigned integer type as control-input port
			if (!SimulinkDataTypeUtils.isUnsignedIntDataType(controlPortInputDataType)) {
				// This goes through context.buildFinding while the other checks call buildFinding
				// directly; both attach the recommended action to the block location.
				context.buildFinding(String.format(CONTROL_INPUT_FINDING, MarkupUtils.formatAsSourceCode(controlPortInputDataType)),
						buildLocation().forSimulinkBlock(block))
								.addFindingProperties(CONTROL_INPUT_RECOMMENDED_ACTION)
								.createAndStore();
			}
		}
	}

	// jc_0630_c applies only when DataPortOrder is "Specify indices". Both default-case parameters
	// must then match exactly, and a missing parameter counts as a mismatch.
	private void checkDataPortOrder(SimulinkBlock block) {
		// The default case parameters are only checked if the data port order is set to "Specify indices"
		if (!"Specify indices".equals(block.getParameter("DataPortOrder"))) {
			return;
		}

		// Requirement jc_0630_c: Data port order shall be configured correctly
		if (!"Additional data port".equals(block.getParameter("DataPortForDefault"))
				|| !"None".equals(block.getParameter("DiagnosticForDefault"))) {
			// One finding covers either wrong parameter, because the recommended action names both
			// settings.
			buildFinding("Multiport Switch block has invalid data port order configuration",
					buildLocation().forSimulinkBlock(block))
									.addFindingProperties(RECOMMENDED_ACTION_INVALID_DATA_PORT_ORDER)
									.createAndStore();
		}
	}
}
