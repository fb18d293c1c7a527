/*
 * Checks the name length of every signal or bus line in the model, including lines in nested
 * subsystems. Each name is handed to the shared length helper with the minimumLength and
 * maximumLength options as bounds, and the line itself as the location. If the file yields no
 * model, nothing is checked.
 */
package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

@Check(id = "cqse.jmaab.jc_0245", languages = { ELanguage.SIMULINK })
public class SimulinkSignalAndBusNameLengthCheck extends CheckImplementationBase {

	/** {@link CheckOption} for option minimumLength. */
	@CheckOption(name = "Minimum length of bus names", description = "The minimum number of characters for names of signals and buses.")
	private int minimumLength = 0;

	/** {@link CheckOption} for option maximumLength. */
	@CheckOption(name = "Maximum length of bus names", description = "The maximum number of characters for names of signals and buses.")
	private int maximumLength = 63;

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		// A line without a name passes null, so the helper decides how unnamed lines are treated.
		// The kind label "Signal/Bus" is the same for every line.
		for (SimulinkLine line : model.getContainedLinesRecursively(false, false)) {
			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, minimumLength, maximumLength,
					line.getName().orElse(null), "Signal/Bus", buildLocation().forSimulinkLine(line));
		}
	}

}
