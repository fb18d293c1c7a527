/*
 * Reports each Switch block whose resolved port 2 input has a floating-point data type and whose
 * Criteria parameter contains ~=. If either the model or the resolved data types are absent,
 * execute returns without findings. Each matching block gets one finding with the fixed
 * recommended action.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Reports cases in which the mathematical not equal operator ~= is used within the criteria of a Switch block
 * on a signal of a floating-point data type.
 */
@Check(id = "cqse.hism.hisl_0034", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfSignalRoutingBlocksCheck extends CheckImplementationBase {
	
	private static final String FINDING_MESSAGE = "Switch block uses the inequality (~=) operator on a floating-point data type";
	
	/**
	 * Built once and attached to every finding this check creates.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Change the input signal to not be single, double, or any custom storage class. Alternatively eliminate the ~= operator within the Switch block.");
	
	
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext()
				.getSimulinkModelForModelFile().orElse(null);
		SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		if (model == null || resolvedDataTypes == null) {
			return;
		}

		Set<String> blockTypes = Set.of("Switch");
		// Both conditions must hold for a block to be reported.
		SimulinkUtils.listBlocksOfTypesDepthFirst(model, blockTypes, false, false).stream()
			.filter(switchBlock -> isSecondInportFloatingPoint(switchBlock, resolvedDataTypes)
					&& usesInequalityOperator(switchBlock))
			.forEach(switchBlock -> buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(switchBlock))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore());
	}
	
	/** Checks if the data type of the second inport is a floating-point type */
	private static boolean isSecondInportFloatingPoint(SimulinkBlock switchBlock,
			SimulinkResolvedDataTypes resolvedDataTypes) {
		// Port 2 is the Switch control input. A null type counts as not floating point, so such
		// blocks are never reported.
		String inputDataType = resolvedDataTypes.getInputDataType(switchBlock, "2");
		return inputDataType != null && SimulinkDataTypeUtils.isFloatingPointDataType(inputDataType);
	}
	
	/** Checks if ~= is used in switch block */
	private static boolean usesInequalityOperator(SimulinkBlock switchBlock) {
		String criteria = switchBlock.getParameter("Criteria");
		// A missing Criteria parameter counts as no inequality. The test is a substring match, so
		// u2 ~= 0, or any other text containing ~=, matches.
		return criteria != null && criteria.contains("~=");
	}
}
