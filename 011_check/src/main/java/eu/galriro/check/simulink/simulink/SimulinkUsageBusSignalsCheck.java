/*
 * Reports bus-signal misuse in one Simulink model, using the model and the resolved data types
 * from the check context, and stops without any finding when either is absent. Unless the model is
 * a library, it first reports a single model-wide finding when StrictBusMsg is not set to
 * ErrorOnBusTreatedAsVector. It then walks every block depth-first, skipping blocks without a
 * type, and runs two independent checks on each. The first flags bus-typed inputs to blocks
 * outside the built-in or configured supported set; the second flags mismatched or bus-typed
 * inputs to Mux and Demux blocks. The customBlocksWithBusInputSupport option adds block types to
 * the supported set without code changes.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks various uses of bus signals.  */
@Check(id = "cqse.jmaab.na_0010", languages = ELanguage.SIMULINK)
public class SimulinkUsageBusSignalsCheck extends CheckImplementationBase {

	/**
	 * The placeholder receives the distinct input types joined with ', ', for example 'double,
	 * int8'.
	 */
	private static final String MESSAGE_MUX_DIFFERENT_TYPES = "Inputs to Mux block have differing types: %s";

	private static final FindingPropertyList RECOMMENDED_ACTION_MUX_TYPES = FindingPropertyList
			.singleton("Recommended Action", "Change the types of the inputs such that they match");

	private static final String MESSAGE_MUX_DEMUX_BUS_INPUT = "Inputs to Mux or Demux blocks shall not be bus signals";

	private static final FindingPropertyList RECOMMENDED_ACTION_MUX_DEMUX_BUS = FindingPropertyList
			.singleton("Recommended Action", "Change the inputs to vectors or scalars");

	private static final String MESSAGE_CONFIGURATION_PARAMETER = "Vector signals are converted automatically into bus signals";

	private static final FindingPropertyList RECOMMENDED_ACTION_CONFIGURATION_PARAMETER = FindingPropertyList
			.singleton("Recommended Action", String.format("Set the model configuration parameter %s to %s.",
					MarkupUtils.formatAsSourceCode("Bus signal treated as vector"), MarkupUtils.formatAsSourceCode("error")));

	private static final String MESSAGE_BUS_INPUT_NOT_SUPPORTED = "Bus input signal not supported by block";

	private static final FindingPropertyList RECOMMENDED_ACTION_NOT_SUPPORTED = FindingPropertyList
			.singleton("Recommended Action", "Consider remodeling to use buses only with bus-supported blocks");

	/** Set of Simulink blocks that support bus types as input. */
	private static final Set<String> BUS_INPUT_SUPPORTED_BLOCKS = Set.of("Assignment", //
			"BusAssignment", //
			"BusCreator", //
			"BusSelector", //
			"DataStoreWrite", //
			"Delay", //
			"Interpolation_n-D", //
			"ManualSwitch", //
			"Memory", //
			"Merge", //
			"MultiPortSwitch", //
			"RateTransition", //
			"SignalConversion", //
			"SignalSpecification", //
			"Switch", //
			"ToFile", //
			"ToWorkspace", //
			"UnitDelay", //
			"Concatenate", //
			"ZeroOrderHold", //
			"Demux", //
			"EnablePort", //
			"From", //
			"Goto", //
			"GotoTagVisibility", //
			"Ground", //
			"Inport", //
			"Mux", //
			"Outport", //
			"Selector", //
			"SubSystem", //
			"Terminator", //
			"TriggerPort");

	/** Description of this check option. */
	//@formatter:off
	private static final String DESCRIPTION_CUSTOM_BLOCKS = "This option allows to specify block types which support bus types as input. " +
															"The given block types apply to the 'type' property of Simulink blocks or to the 'SourceType' property (for blocks of type 'Reference')" +
															" See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).";
															//@formatter:on

	@CheckOption(name = "Custom block types which support bus types as input", description = DESCRIPTION_CUSTOM_BLOCKS, multilineText = true)
	private Set<String> customBlocksWithBusInputSupport = new HashSet<>();

	@Override
	public void execute() {
		// Both lookups must succeed before anything is reported, so a missing model or missing
		// type resolution also suppresses the configuration finding.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			// We should always find a model here, but let's avoid the NPE.
			return;
		}

		SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		if (resolvedDataTypes == null) {
			// We should always find this, but let's avoid the NPE in case the implementation changes
			return;
		}

		// Library models are exempt from the configuration-parameter test, but their blocks are
		// still checked below.
		if (!model.isLibraryModel()) {
			checkModelParameter(model);
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (block.getType() == null) {
				// This is probably a resolving error. In any case, there is nothing we can do for such a block.
				continue;
			}

			// The two checks are independent; because Mux and Demux are in
			// BUS_INPUT_SUPPORTED_BLOCKS, a block whose type resolves to one of those names gets
			// its bus-input finding only from checkMuxAndDemux.
			checkBusInputSignalSupport(block, resolvedDataTypes);
			checkMuxAndDemux(block, resolvedDataTypes);
		}
	}

	/** Checks if the simulink model is correctly configured. */
	private void checkModelParameter(SimulinkModel model) {
		// The constant is compared on the left, so a missing parameter (null) simply counts as not
		// configured; any other value yields one finding attached to the model element rather than
		// to a block.
		if (!"ErrorOnBusTreatedAsVector".equals(model.getParameter("StrictBusMsg"))) {
			buildFinding(MESSAGE_CONFIGURATION_PARAMETER, buildLocation().forElement())
					.addFindingProperties(RECOMMENDED_ACTION_CONFIGURATION_PARAMETER).createAndStore();
		}
	}

	/** Checks all input ports of the given block for bus signals that are not supported by the block. */
	private void checkBusInputSignalSupport(SimulinkBlock block, SimulinkResolvedDataTypes resolvedDataTypes) {
		// Ports are visited in order and the loop returns after the first unsupported bus input,
		// so a block gets at most one such finding.
		for (SimulinkInPort inport : block.getInPorts()) {
			String portIndex = inport.getIndex();
			// A null type means nothing was resolved for the port and is skipped; any type name
			// starting with Bus counts as a bus signal.
			String dataType = resolvedDataTypes.getInputDataType(block, portIndex);

			if (dataType != null && dataType.startsWith("Bus")) {
				if (!blockSupportsBusInput(block, portIndex)) {

					buildFinding(MESSAGE_BUS_INPUT_NOT_SUPPORTED, buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION_NOT_SUPPORTED).createAndStore();

					// Only one finding per block. Otherwise, too shaky and possibly redundant.
					return;
				}
			}
		}
	}

	/** Checks if the given block supports bus types as input. */
	private boolean blockSupportsBusInput(SimulinkBlock block, String portIndex) {
		// For blocks of type Reference this yields the SourceType, so linked blocks are matched
		// against both sets by the block they link to.
		String blockType = SimulinkUtils.getTypeOrSourceType(block);

		// If the block type is in the hardcoded or custom set, it supports bus input.
		if (BUS_INPUT_SUPPORTED_BLOCKS.contains(blockType)
				|| customBlocksWithBusInputSupport.contains(blockType)) {
			return true;
		}

		// Reference blocks outside both sets pass only when they are subsystems whose source path
		// contains a '/' and lies outside the simulink/ library: 'mylib/Filter' passes, while
		// 'simulink/Discrete/Unit Delay' and a null source fail.
		if ("Reference".equals(block.getType())) {
			String sourceBlock = block.getSourceBlockName();
			return SimulinkUtils.isSubsystem(block) && sourceBlock != null && sourceBlock.contains("/")
					&& !sourceBlock.startsWith("simulink/");
		}
		// Model references accept a bus on a port only when a bus object is declared for it. Port
		// indices are 1-based but the parameter suffix is 0-based, so index '3' looks up
		// InputPortBusObjects.port2; a non-integer index falls back to port0.
		if ("ModelReference".equals(block.getType())) {
			String parameterName = "InputPortBusObjects.port0";
			if (StringUtils.isInteger(portIndex)) {
				int portNumber = Integer.parseInt(portIndex) - 1;
				parameterName = "InputPortBusObjects.port" + portNumber;
			}
			// A missing or empty parameter value means no bus object is declared, so the port is
			// unsupported.
			return block.getParameter(parameterName) != null && !block.getParameter(parameterName).isEmpty();
		}

		// Every other block type is treated as not supporting bus input.
		return false;
	}

	/** Checks the input types of Mux and Demux blocks. */
	private void checkMuxAndDemux(SimulinkBlock block, SimulinkResolvedDataTypes resolvedDataTypes) {
		if (block.isOfType("Mux") || block.isOfType("Demux")) {
			// The set holds distinct types, so a size above one means at least two different types
			// reach the block. The mismatch test is skipped whenever any port is Unknown or
			// NOT_CONNECTED, so an unresolved or open port never counts as a mismatch.
			Set<String> inputTypes = resolvedDataTypes.getInputDataTypes(block);
			if (inputTypes.size() > 1 && !inputTypes.contains("Unknown")
					&& !inputTypes.contains("NOT_CONNECTED")) {
				String findingMessage = String.format(MESSAGE_MUX_DIFFERENT_TYPES, String.join(", ", inputTypes));
				buildFinding(findingMessage, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_MUX_TYPES).createAndStore();
			}
			// Runs regardless of the mismatch result and of Unknown entries, so one block can
			// receive both findings.
			if (inputTypes.stream().anyMatch(type -> type.startsWith("Bus"))) {

				buildFinding(MESSAGE_MUX_DEMUX_BUS_INPUT, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_MUX_DEMUX_BUS).createAndStore();
			}
		}
	}
}
