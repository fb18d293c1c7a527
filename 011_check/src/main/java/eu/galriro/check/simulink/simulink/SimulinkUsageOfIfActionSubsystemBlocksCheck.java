package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** CQSE-CHECK_BEGIN HISL_0010b true */
@Check(id = "cqse.hism.hisl_0010b", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfIfActionSubsystemBlocksCheck extends CheckImplementationBase {

	/** Finding message to be used in all findings of this check */
	private static final String FINDING_MESSAGE = "If block is not connected to an If Action Subsystem block";

	/** Recommended action to be added to findings of this check */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Connect the If block to an If Action Subsystem block");

	/** Performs the check on the model of the current model file, if any. */
	@Override
	public void execute() {
		// Files without a Simulink model produce no findings.
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::checkModel);
	}

	/**
	 * Checks whether each if block has all outputs connected to an If Action
	 * Subsystem block.
	 */
	private void checkModel(SimulinkModel model) {
		GotoFromResolver resolver = model.getGotoFromResolver();

		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("If"), false,
				false)) {
			String elseIfExpression = block.getParameter("ElseIfExpressions");
			// Only If blocks with at least one elseif are checked; a block with only an if
			// expression is skipped.
			if (!StringUtils.isEmpty(elseIfExpression) && !allOutputsConnectedToIfAction(block, resolver)) {
				buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
						.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}
	}

	/**
	 * Checks whether all possible output paths lead inevitably to connections to
	 * an If Action block, either directly or through a goto / from pair. Note: A
	 * goto might have multiple from blocks
	 */
	private static boolean allOutputsConnectedToIfAction(SimulinkBlock block, GotoFromResolver resolver) {
		// Ports are processed as a worklist so that outputs of From blocks reached through a Goto
		// are checked like the If block's own outputs.
		Deque<SimulinkOutPort> outPorts = new ArrayDeque<>(block.getOutPorts());
		while (!outPorts.isEmpty()) {
			SimulinkOutPort outPort = outPorts.pop();

			if (!outPort.isConnected()) {
				return false;
			}

			// Assumption: There can be at most one line connected to an output port
			SimulinkLine line = outPort.getAnyLine();
			SimulinkInPort dstPort = line.getDstPort();
			if (dstPort == null) {
				// A line without a destination is dangling and counts as not connected to an If
				// Action Subsystem.
				return false;
			}

			SimulinkBlock dstBlock = dstPort.getBlock();
			if (dstBlock.isOfType("Goto")) {
				// A Goto with no matching From adds no ports and so is accepted; a Goto-From cycle
				// would loop without end.
				resolver.getConnectedFromBlocks(dstBlock)
						.forEach(fromBlock -> outPorts.addAll(fromBlock.getOutPorts()));
				continue;
			}

			// Only the special action port of the destination is accepted, not a normal input of
			// an If Action Subsystem.
			if (!"ifaction".equals(dstPort.getIndex())) {
				return false;
			}
		}

		return true;
	}

}
