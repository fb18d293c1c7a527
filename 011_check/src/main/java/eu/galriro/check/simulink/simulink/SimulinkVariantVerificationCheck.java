/*
 * Walks every SubSystem block of the model depth first and keeps those that
 * SimulinkUtils.isVariantSubsystem accepts. A finding, with a recommended action, is stored on
 * each one whose VariantActivationTime parameter is "code compile".
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check to verify that variant activation time is not set to code compile
 */

@Check(id = "cqse.hism.hisl_0023", languages = ELanguage.SIMULINK)
public class SimulinkVariantVerificationCheck extends CheckImplementationBase {

	/**
	 * Built once when the class loads and shared by every finding, since the message has no
	 * block-specific part.
	 */
	private static final String FINDING_MESSAGE = "The variant activation time is set to "
			+ MarkupUtils.formatAsSourceCode("code compile");

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Set the variant activation time to +" + MarkupUtils.formatAsSourceCode("update diagram") + " or "
					+ MarkupUtils.formatAsSourceCode("update diagram analyze all choices"));

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		// Without a model for the file there is nothing to scan, and no finding is produced.
		if (model == null) {
			return;
		}

		List<SimulinkBlock> variantSubsystems = SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Set.of("SubSystem"), false, false);

		for (SimulinkBlock variantSubsystem : variantSubsystems) {
			if (SimulinkUtils.isVariantSubsystem(variantSubsystem)) {
				checkSettingsOfVariantSubsystems(variantSubsystem);
			}
		}
	}

	/** Check the settings of a Variant Subsystem */
	private void checkSettingsOfVariantSubsystems(SimulinkBlock variantSubsystem) {
		String variantActivationTime = variantSubsystem.getParameter("VariantActivationTime");
		// The constant goes first so that a missing parameter (null) gives false and no finding.
		// The match is exact and case-sensitive.
		if ("code compile".equals(variantActivationTime)) {
			buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(variantSubsystem))
					.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}
}
