/*
 * Reports each block of type "Logic" in the model file's Simulink model whose declared IconShape
 * parameter is exactly "distinctive", naming the block in the finding. Blocks with any other or no
 * declared shape pass, and nothing happens when no model is available.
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
 * Find logical operator blocks with a shape other than "rectangular"
 */
@Check(id = "cqse.jmaab.jc_0621", languages = { ELanguage.SIMULINK })
public class SimulinkLogicalOperatorBlockShapeCheck extends CheckImplementationBase {

	/** Finding message */
	private static final String FINDING_MESSAGE_SHAPE = "Logical operator block %s has no rectangular shape";

	/** Finding properties */
	private static final FindingPropertyList RECOMMENDED_ACTION_SHAPE = FindingPropertyList
			.singleton("Recommended Action", "Logical operators shall have a rectangular icon shape.");

	/** {@inheritDoc} */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (block.isOfType("Logic")) {
				// Only the declared parameter is read, so a block that leaves IconShape undeclared
				// is not reported.
				String iconShape = block.getDeclaredParameter("IconShape");
				if ("distinctive".equals(iconShape)) {
					// Replaces the two-character sequence backslash-n in the block name with a
					// space, so that a multi-line block name prints on one line in the message.
					buildFinding(String.format(FINDING_MESSAGE_SHAPE, block.getName().replace("\\n", " ")),
							buildLocation().forSimulinkBlock(block))
							.addFindingProperties(RECOMMENDED_ACTION_SHAPE).createAndStore();
				}
			}
		}
	}
}
