/*
 * Inspects every Abs block in the model, found depth-first, for two independent problems: an input
 * of boolean or unsigned integer type, and saturation on integer overflow switched off. Each
 * problem yields its own finding on the block, so a block can get zero, one or two findings, all
 * carrying the same recommended action. Nothing is reported when the model or its resolved data
 * types are unavailable.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks that the Abs block is used properly. */
@Check(id = "cqse.hism.hisl_0001", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfAbsBlockCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_INVALID_TYPE = "Abs block uses boolean or unsigned data type as input";

	private static final String FINDING_MESSAGE_INVALID_PARAMETER = "Abs block has not set the Block Parameter 'Saturate on integer overflow'";

	/**
	 * Shared by both findings, so it names both remedies.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set the input of the Abs block to a a signed and non-boolean data type, and select the Block Parameter 'Saturate on integer overflow'.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		SimulinkResolvedDataTypes resolvedTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		if (model == null || resolvedTypes == null) {
			return;
		}

		// The type filter is applied by the listing itself, so checkBlock performs no type test of
		// its own.
		List<SimulinkBlock> absBlocks = SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Abs"), false, false);
		for (SimulinkBlock block : absBlocks) {
			checkBlock(resolvedTypes, block);
		}
	}

	private void checkBlock(SimulinkResolvedDataTypes resolvedTypes, SimulinkBlock block) {
		if (hasBooleanOrUnsignedDatatype(block, resolvedTypes)) {
			buildFinding(FINDING_MESSAGE_INVALID_TYPE, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}

		if (hasSaturateParameterDisabled(block)) {
			buildFinding(FINDING_MESSAGE_INVALID_PARAMETER, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Checks if the first input of the absBlock has a boolean or unsigned integer data type. We don't have to check the
	 * other inputs, because the Abs block only supports a single input.
	 */
	private static boolean hasBooleanOrUnsignedDatatype(SimulinkBlock absBlock, SimulinkResolvedDataTypes resolvedTypes) {
		String inputDataType = resolvedTypes.getInputDataType(absBlock, "1");
		// An unresolved input type gives no finding.
		if (inputDataType == null) {
			return false;
		}

		// boolean is matched by exact name, while unsigned integer type names are recognised by
		// SimulinkDataTypeUtils.
		return "boolean".equals(inputDataType) || SimulinkDataTypeUtils.isUnsignedIntDataType(inputDataType);
	}

	/** Checks if the absBlock has the 'Saturate on integer overflow' parameter disabled. */
	private static boolean hasSaturateParameterDisabled(SimulinkBlock absBlock) {
		String saturateParameter = absBlock.getParameter("SaturateOnIntegerOverflow");
		// Only an explicit 'off' counts as disabled; a missing parameter (null) or 'on' gives no
		// finding.
		return "off".equals(saturateParameter);
	}
}
