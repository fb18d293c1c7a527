package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the length of Simulink block names to comply with the length restrictions
 * specified by JMAAB rule JC-0247.
 */
@Check(id = "cqse.jmaab.jc_0247", languages = ELanguage.SIMULINK)
public class SimulinkBlockNameLengthCheck extends CheckImplementationBase {

	/** Option denoting the minimum length of Simulink block names. */
	@CheckOption(name = "Minimum length of block names", description = "The minimum number of characters for names of blocks.")
	private int minimumLength = 1;

	/** Option denoting the maximum length of Simulink block names. */
	@CheckOption(name = "Maximum length of block names", description = "The maximum number of characters for names of blocks.")
	private int maximumLength = 63;

	/** Performs the check logic for this check. */
	@Override
	public void execute() {
		// Without a model for the current file the check does nothing.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		// Visits all blocks depth first, including those nested in subsystems.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// skip irrelevant blocks
			if (SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block) || isNonBasicBlock(block)) {
				// We do not check sub systems, outport, inports and model blocks.
				continue;
			}

			// Check string length restrictions
			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, minimumLength, maximumLength,
					block.getName(), "Block", buildLocation().forSimulinkBlock(block));
		}
	}

	/**
	 * Returns true for blocks that are not basic blocks. Nonbasic blocks have some level of
	 * hierarchy like sub systems.
	 */
	private static boolean isNonBasicBlock(SimulinkBlock block) {
		// A block whose type is "Model" is a model reference and is skipped like a subsystem.
		return SimulinkUtils.isSubsystem(block) || "Model".equals(block.getType());
	}

}
