/*
 * Walks every block of the model file's Simulink model depth-first and reports blocks whose
 * resolved input data types do not fit the kind of operation the block performs. A block whose
 * type or source type is in the logical set is flagged when any input has a relevant non-boolean
 * type. A block in the numerical set is flagged when any input is relevant and is neither numeric
 * nor "fixdt". Every other block has only its enable and trigger ports checked for boolean input.
 * Nothing is reported when the model or its resolved data types are unavailable.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Finds logical blocks with non-boolean inputs and numerical blocks with
 * boolean inputs.
 */
@Check(id = "cqse.jmaab.na_0002", languages = { ELanguage.SIMULINK })
public class SimulinkLogicalAndNumericalOperationsCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_NUMERICAL_BLOCKS = "Numerical block performs logical operation with boolean data type as input";
	private static final String FINDING_MESSAGE_LOGICAL_BLOCKS = "Logical block performs numerical operation with non-boolean data type as input";
	private static final FindingPropertyList RECOMMENDED_ACTION_NUMERICAL_BLOCKS = FindingPropertyList
			.singleton("Recommended Action", "Use non-boolean inputs for numerical operation");
	private static final FindingPropertyList RECOMMENDED_ACTION_LOGICAL_BLOCKS = FindingPropertyList
			.singleton("Recommended Action", "Use boolean inputs for logical operation");

	// Configurable set, matched by exact string against the result of getTypeOrSourceType; a type
	// listed here and also in numericalBlocks is treated only as logical, because the logical test
	// runs first.
	@CheckOption(name = "Logical block types", multilineText = true, description = "The block types that perform "
			+ "logical operations. The given types apply to the 'type' property of simulink blocks or to the "
			+ "'SourceType' property (for blocks of type Reference). "
			+ "See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/"
			+ "#configuring-block-types-in-simulink-analyses).")
	private Set<String> logicalBlocks = Set.of("EnablePort", "Logic", "TriggerPort");

	// Configurable set of numerical types, matched the same way as logicalBlocks.
	@CheckOption(name = "Numerical block types", multilineText = true, description = "The block types that perform "
			+ "numerical operations. The given types apply to the 'type' property of simulink blocks or to the "
			+ "'SourceType' property (for blocks of type Reference). "
			+ "See [Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/"
			+ "#configuring-block-types-in-simulink-analyses).")
	private Set<String> numericalBlocks = Set.of("Compare To Constant", "Compare To Zero", "ComplexToRealImag",
			"DotProduct", "Gain", "Product", "Slider Gain", "RelationalOperator", "Signum", "Sum");

	@Override
	public void execute() {
		// Both the model and its resolved data types are needed, so a missing one ends the check
		// with no findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext().getSimulinkOutputDataTypesForModelFile()
				.orElse(null);
		if (resolvedTypes == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// May be null; a null type skips both set lookups and falls through to the port check.
			String type = SimulinkUtils.getTypeOrSourceType(block);
			
			if (type != null && logicalBlocks.contains(type)) {
				checkLogicalBlock(block, resolvedTypes.getInputDataTypes(block));
			} else if (type != null && numericalBlocks.contains(type)) {
				checkNumericalBlock(block, resolvedTypes.getInputDataTypes(block));
			} else {
				// Blocks of any other or null type are still checked here, so, for example, a
				// block with an enable port is reported when that port gets a double signal.
				checkLogicalInPorts(block, resolvedTypes);
			}
		}
	}

	/** Checks that enable and trigger ports of the block receive boolean inputs. */
	private void checkLogicalInPorts(SimulinkBlock block, SimulinkResolvedDataTypes resolvedTypes) {
		// Each offending port yields its own finding, so a block with both a non-boolean enable
		// port and a non-boolean trigger port is reported twice.
		block.getInPorts().stream().filter(port -> port.isEnablePort() || port.isTriggerPort()).forEach(port -> {
			String portInputDataType = resolvedTypes.getInputDataType(block, port.getIndex());

			// Only boolean and "Unknown" pass here; the wider exclusions of isRelevantDataType are
			// not used, and a null type is reported.
			if (!"boolean".equals(portInputDataType) && !"Unknown".equals(portInputDataType)) {
				buildFinding(FINDING_MESSAGE_LOGICAL_BLOCKS, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_LOGICAL_BLOCKS).createAndStore();
			}
		});
	}

	// At most one finding per block: inputs {"boolean", "double"} are flagged, while {"boolean",
	// "Unknown", "Bus"} are not, since the last two are irrelevant.
	private void checkLogicalBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		if (inputDataTypes.stream().anyMatch(type -> !"boolean".equals(type) && isRelevantDataType(type))) {
			buildFinding(FINDING_MESSAGE_LOGICAL_BLOCKS, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_LOGICAL_BLOCKS).createAndStore();
		}
	}

	private void checkNumericalBlock(SimulinkBlock block, Set<String> inputDataTypes) {
		// A type counts only when it is relevant, not literally "fixdt", and not numeric according
		// to SimulinkDataTypeUtils; one such input is enough for a single finding.
		if (inputDataTypes.stream().anyMatch(
				type -> !"fixdt".equals(type) && !SimulinkDataTypeUtils.isNumericDataType(type) && isRelevantDataType(type))) {
			buildFinding(FINDING_MESSAGE_NUMERICAL_BLOCKS, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_NUMERICAL_BLOCKS).createAndStore();
		}
	}
	
	/** Unknown, unconnected, enum and bus data types are not considered. */
	private static boolean isRelevantDataType(String type) {
		// A null type is irrelevant, so a missing resolved type never triggers a block-level
		// finding.
		if (type == null) {
			return false;
		}

		// Exact, case-sensitive match; "bus" or "Enum" would count as relevant.
		return switch (type) {
		case "Unknown", "NOT_CONNECTED", "enum", "Bus" -> false;
		default -> true;
		};
	}
}
