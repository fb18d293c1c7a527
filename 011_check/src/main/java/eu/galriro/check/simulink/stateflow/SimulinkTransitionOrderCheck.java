/*
 * Reports one finding when the Stateflow diagnostic for unreachable execution paths, read from the
 * `SFUnreachableExecutionPathDiag` parameter, is not set to error. `execute` skips library and
 * subsystem models and looks up the external configuration set, if any. Both the model and that
 * set are passed to `ExternalConfigSetUtils.getParameter` to obtain the value.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;
import eu.galriro.check.simulink.simulink.utils.ExternalConfigSetUtils;

import java.text.MessageFormat;

import org.solmerio.lib.simulink.builder.SimulinkConfigSet;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The diagnostic option for the identification of an unreachable execution
 * path must always be set to the value *error*.
 */
@Check(id = "cqse.jmaab.jc_0772", languages = ELanguage.SIMULINK, phases = {
		SimulinkDataDictionaryLoadingPhase.class,
		SimulinkFileReferencesPhase.class,
		SimulinkModelBlockIdListingPhase.class
})
public class SimulinkTransitionOrderCheck extends CheckImplementationBase {

	private static final String INFEASIBLE_PATH_FINDING_MESSAGE = "The diagnostic option `Unreachable execution path` is set to `{0}`";
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set the diagnostic option 'Unreachable execution path' to 'error'.");

	/**
	 * Checks the diagnostic option for the identification of an unreachable
	 * execution path. The value of the option must be set to *error*.
	 */
	@Override
	public void execute() {
		SimulinkModel model = (SimulinkModel) context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		// Only model files that are neither libraries nor subsystems are checked.
		if(model == null || model.isLibraryModel() || model.isSubsystem()) {
			return;
		}

		// When no external configuration set exists this is null and is passed on as is to the
		// parameter lookup.
		SimulinkConfigSet externalConfigSet = (SimulinkConfigSet) ExternalConfigSetUtils.getExternalConfigSet(model, context).orElse(null);

		String parameterValue = (String) ExternalConfigSetUtils.getParameter(model, externalConfigSet, "SFUnreachableExecutionPathDiag").orElse(null);
		// Comparison ignores case, so "Error" passes; a missing value is null, fails the test and
		// shows up as "null" in the message.
		if (!"error".equalsIgnoreCase(parameterValue)) {
			buildFinding(MessageFormat.format(INFEASIBLE_PATH_FINDING_MESSAGE, parameterValue),
					buildLocation().forElement()).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}
}
