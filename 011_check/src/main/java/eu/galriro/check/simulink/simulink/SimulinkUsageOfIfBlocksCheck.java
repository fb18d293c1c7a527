package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** CQSE-CHECK_BEGIN HISL_0010a true */
@Check(id = "cqse.hism.hisl_0010a", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfIfBlocksCheck extends CheckImplementationBase {

	/** Finding message to be used in all findings of this check */
	private static final String FINDING_MESSAGE = "If block uses elseif but the else condition is missing";

	/** Recommended action to be added to findings of this check */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Use the else condition");

	/** Performs the check on the model of the current model file, if any. */
	@Override
	public void execute() {
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::checkModel);
	}

	/**
	 * Makes sure that if block that use elseif also use else.
	 */
	private void checkModel(SimulinkBlock model) {
		// Checks blocks whose type is exactly "If" at any depth of the model.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!"If".equals(block.getType())) {
				continue;
			}

			String elseIfExpression = block.getParameter("ElseIfExpressions");

			// With elseif present, two output ports means only if and elseif outputs exist, so the
			// else output is absent; more elseif clauses add ports and are not reported by this
			// count.
			if (!StringUtils.isEmpty(elseIfExpression) && block.getOutPorts().size() == 2) {
				buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

}
