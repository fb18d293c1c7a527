package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.simulink.utils.ExternalConfigSetUtils;

import org.solmerio.lib.simulink.builder.SimulinkConfigSet;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Prevent Backtracking
 * <i>Connective junctions shall not be used to separate complex conditions of several transitions, because it is not
 * possible to capture profound parameters of the underlying superior transition label using the simulink debugger.
 * As a result, this leads to situations in which the desired child transition state is not reached.
 * Set the parameter "Unexpected backtracking" to "error".</i>
 */
@Check(id = "cqse.jmaab.jc_0751", languages = ELanguage.SIMULINK, phases = { SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class })
public class SimulinkPreventBacktrackingCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Do not use connective junctions to separate complex conditions. Please set the parameter `Unexpected backtracking` to `error`.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		// Library models are not checked, since the setting applies to models that are run.
		if (model == null || model.isLibraryModel()) {
			return;
		}

		// A config set held outside the model is looked up first; the parameter lookup receives it
		// and may also receive null.
		SimulinkConfigSet externalConfigSet = ExternalConfigSetUtils.getExternalConfigSet(model, context).orElse(null);

		String value = ExternalConfigSetUtils.getParameter(model, externalConfigSet, "SFUnexpectedBacktrackingDiag").orElse(null);
		// A missing parameter gives null, which also fails this test, so the finding then reports
		// "null" as the setting.
		if (!"Error".equalsIgnoreCase(value)) {
			context.buildFinding(String.format("`Unexpected backtracking` configuration is set to `%s`", value), buildLocation().forElement())
					.addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}

}
