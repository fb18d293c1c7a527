/*
 * Reports one finding, located at the model itself, when the model's Stateflow diagnostic for
 * unused data and events is set to exactly "none"; any other value, a missing parameter or a
 * missing model yields nothing.
 */
package eu.galriro.check.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Check, whether the unused data in Stateflow is set to warning or error.
 */
@Check(id = "cqse.jmaab.jc_0700", languages = {
		ELanguage.SIMULINK })
public class SimulinkUnusedDataInStateflowCheck extends CheckImplementationBase {

	/** */
	private static final FindingPropertyList RECOMMENDED_ACTION_SET_WARNING_OR_ERROR = FindingPropertyList
			.singleton("Recommended Action",
					"Set the configuration parameter `Unused data, events, messages, and functions` to `Warning` or `Error`.");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}
		// Null when the model does not set this parameter; that case is not reported.
		String mode = model.getParameter("SFUnusedDataAndEventsDiag");

		// Comparison is exact and case-sensitive, so "warning", "error" or any other spelling
		// passes.
		if (mode != null && mode.equals("none")) {
			buildFinding("Configuration parameter `Unused data, events, messages, and functions` is set to `none`",
					buildLocation().forSimulinkBlock(model)).addFindingProperties(RECOMMENDED_ACTION_SET_WARNING_OR_ERROR)
					.createAndStore();
		}
	}
}
