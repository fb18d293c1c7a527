package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the length of Simulink block in- and outport names to comply with the length restrictions
 * specified by JMAAB rule JC-0244.
 */
@Check(id = "cqse.jmaab.jc_0244", languages = ELanguage.SIMULINK)
public class SimulinkBlockInOutPortNamesLengthCheck extends CheckImplementationBase {

	/** Option denoting the minimum length of Simulink block in- and outport names. */
	@CheckOption(name = "Minimum length of port names", description = "The minimum number of characters for names of ports.")
	private int minimumLength = 0;

	/** Option denoting the maximum length of Simulink block in- and outport names. */
	@CheckOption(name = "Maximum length of port names", description = "The maximum number of characters for names of ports.")
	private int maximumLength = 63;

	/** Performs the check logic for this check. */
	@Override
	public void execute() {
		// An empty model means there is nothing to check, so no findings are created.
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}

		// Blocks are listed depth first, so ports in nested subsystems are included.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(optionalSimulinkModel.get(),
				false, false)) {

			// Only inport and outport blocks are length-checked here; other blocks are handled by
			// the block name length check.
			if (!SimulinkUtils.isInport(block) && !SimulinkUtils.isOutport(block)) {
				continue;
			}

			// Check string length restrictions
			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, minimumLength, maximumLength,
					block.getName(), "Port", buildLocation().forSimulinkBlock(block));
		}
	}

}
