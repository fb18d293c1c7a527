/*
 * Reports every block visited depth-first, except Delay and UnitDelay blocks, whose layout
 * orientation is anything other than RIGHT. Each such block gets one fixed message with a
 * flip-or-rotate recommendation.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.EOrientation;
import org.solmerio.lib.simulink.util.SimulinkUtils;

@Check(id = "cqse.jmaab.jc_0110", languages = ELanguage.SIMULINK)
public class SimulinkBlockOrientationCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION_ROTATE = FindingPropertyList
			.singleton("Recommended Action", "Flip or rotate these blocks to the default orientation.");

	@Override
	public void execute() {
		// Without a model for the file there is nothing to check.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Delay and UnitDelay blocks are exempt, so they may use any orientation.
			if (block.isOfType("Delay") || block.isOfType("UnitDelay")) {
				continue;
			}

			EOrientation blockOrientation = block.obtainBlockLayoutData().getOrientation();
			// Any orientation other than RIGHT is reported, for example LEFT, UP or DOWN.
			if (blockOrientation != EOrientation.RIGHT) {
				context.buildFinding("Block is reversed or rotated", buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION_ROTATE)
						.createAndStore();
			}
		}
	}

}
