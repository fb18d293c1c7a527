/*
 * Reports each block in the model file's Simulink model, visited depth-first, whose DropShadow
 * parameter is exactly "on". Each such block gets one finding with a turn-off recommendation.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This check evaluates the visibility of shadows of Simulink blocks.
 */
@Check(id = "cqse.maab.jc_0604", languages = ELanguage.SIMULINK)
public class SimulinkBlockShadowVisibilityCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION_TURN_OFF = FindingPropertyList
			.singleton("Recommended Action", "Turn off the block shadow.");

	@Override
	public void execute() {
		// Without a model for the file there are no blocks and no findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// The comparison is case-sensitive and null-safe, so null, "off" or "On" produce no
			// finding.
			if ("on".equals(block.getParameter("DropShadow"))) {
				buildFinding("Block shadow is visible but shall be turned off", buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_TURN_OFF)
						.createAndStore();
			}
		}
	}

}
