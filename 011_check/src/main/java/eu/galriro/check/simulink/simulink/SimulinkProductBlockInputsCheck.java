/*
 * Reports Product blocks that break either of two independently switchable rules: an operator
 * sequence in the "Inputs" parameter must start with '*', and a block must have at most two
 * in-ports. execute looks up the model and lists its Product blocks depth-first. It hands each
 * block to checkBlock, which applies whichever rules are enabled and may store up to two findings
 * for the same block.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Simulink check that checks Product blocks for inputs. */
@Check(id = "cqse.jmaab.jc_0610", languages = ELanguage.SIMULINK)
public class SimulinkProductBlockInputsCheck extends CheckImplementationBase {

	/**
	 * Option telling the check to use the first input of the Product block as a
	 * warning when it is not a "*".
	 */
	@CheckOption(name = "Product blocks - Force multiplication as first input (jc_0610_a)",
			description = "If set, the first inputs of Product blocks shall use multiplication.")
	private boolean forceMultiplicationAsFirstInput = true;

	/**
	 * Option telling the check to use the number of product inputs as a warning if
	 * it is more than 2.
	 */
	@CheckOption(name = "Product blocks - Disallow more than two inputs (jc_0610_b)",
			description = "If set, more than two input parameters of Product blocks are disallowed.")
	private boolean disallowMoreThanTwoInputs = true;

	/**
	 * Attached to every finding raised for a wrong first operator.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_NON_MULTIPLICATION_FIRST_INPUT = FindingPropertyList
			.singleton("Recommended Action",
					"Reorder the parameters in a way to ensure that the first input is a multiplication.");

	/**
	 * Attached to every finding raised for a block with more than two in-ports.
	 */
	private static final FindingPropertyList RECOMMENDED_ACTION_MORE_THAN_TWO_INPUTS = FindingPropertyList.singleton(
			"Recommended Action", "Split up the Product block into multiple blocks to reduce the number of inputs.");

	@Override
	public void execute() {
		// With both options off no finding could ever be created, so the method returns before
		// looking up the model.
		if (!forceMultiplicationAsFirstInput && !disallowMoreThanTwoInputs) {
			// Don't do anything if both rules are disabled
			return;
		}

		// An absent model becomes null here, and the next check ends the check without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Only blocks of type "Product" are returned, so checkBlock needs no type test of its own.
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Product"), false, false)) {
			checkBlock(block);
		}
	}

	/**
	 * Returning early on an empty "Inputs" value also skips the in-port count rule, so such a
	 * block gets no finding at all.
	 */
	private void checkBlock(SimulinkBlock block) {
		String inputs = block.getParameter("Inputs");
		if (StringUtils.isEmpty(inputs)) {
			return;
		}

		if (forceMultiplicationAsFirstInput && isOperatorSequence(inputs)) {
			char firstCharacter = inputs.charAt(0);
			if ('*' != firstCharacter) {
				buildFinding("Product block uses invalid operator for first input", buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_NON_MULTIPLICATION_FIRST_INPUT).createAndStore();
			}
		}

		// The count is taken from the block's real in-ports, not from the "Inputs" text; three
		// in-ports give a finding, two do not.
		int inPortsSize = block.getInPorts().size();
		if (disallowMoreThanTwoInputs && inPortsSize > 2) {
			buildFinding("Product block has more than 2 inputs", buildLocation().forSimulinkBlock(block))
					.addFindingProperties(RECOMMENDED_ACTION_MORE_THAN_TWO_INPUTS).createAndStore();
		}
	}

	/**
	 * True when either operator appears anywhere in the string, not only at its start.
	 */
	private static boolean isOperatorSequence(String inputs) {
		return inputs.contains("*") || inputs.contains("/");
	}
}
