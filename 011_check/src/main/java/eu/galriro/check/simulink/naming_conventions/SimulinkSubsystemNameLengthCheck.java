/*
 * Reports subsystem blocks whose names are longer than a configurable maximum, 40 characters by
 * default. execute fetches the model for the current file and walks its subsystem blocks depth
 * first. It passes each block's name and location to a shared length helper, which creates the
 * findings.
 */
package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the length of subsystem names in a Simulink model and creates a finding
 * if a subsystem name exceeds the configured length restriction.
 */
@Check(id = "cqse.jmaab.jc_0243", languages = { ELanguage.SIMULINK })
public class SimulinkSubsystemNameLengthCheck extends CheckImplementationBase {

	/**
	 * Length restrictions for subsystem names.
	 */
	@CheckOption(name = "Maximum length of subsystem names", description = "The maximum number of characters for names of subsystems.")
	private int maximumLength = 40;

	@Override
	public void execute() {
		Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		// Files without a Simulink model produce no findings.
		if (optionalSimulinkModel.isEmpty()) {
			return;
		}
		SimulinkModel model = optionalSimulinkModel.get();

		// Only blocks of type "SubSystem" are listed, so other block types are never measured.
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("SubSystem"), false, false)) {
			// No name length can be below a minimum of 0, so only maximumLength can make a name
			// fail.
			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, block.getName(),
					"Subsystem", buildLocation().forSimulinkBlock(block));
		}
	}
}
