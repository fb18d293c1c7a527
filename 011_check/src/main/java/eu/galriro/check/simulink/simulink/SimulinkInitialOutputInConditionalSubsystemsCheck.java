/*
 * Reports blocks whose InitialOutput parameter is missing, empty or "[]" in two places: Outport
 * blocks directly inside conditional subsystems, and Merge blocks with at least one input fed by a
 * conditional subsystem. execute runs the subsystem pass and then the merge pass over the same
 * model. Both passes share initialOutputIsNotSet and one message template, which inserts the block
 * name. Whether a subsystem counts as conditional is decided by
 * SimulinkUtils.isConditionalSubsystem.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Direct outputs from subsystems designated as conditionally executed shall result in memory. (JC_0640)
 */
@Check(id = "cqse.jmaab.jc_0640", languages = { ELanguage.SIMULINK })
public class SimulinkInitialOutputInConditionalSubsystemsCheck extends CheckImplementationBase {

	/** The finding message */
	private static final String FINDING_MESSAGE = "No initial output set for {0}";

	/** The finding property */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set an initial output value for outports in conditional subsystems and for merge blocks " +
					"that are connected to a conditional subsystem (JC_0640).");

	@Override
	public void execute() {

		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// The two passes are independent, so a Merge block fed by a conditional subsystem can be
		// reported as well as that subsystem's outports.
		checkConditionalSubsystems(model);
		checkMergeBlocks(model);
	}

	/** Checks all the conditional subsystems in the model */
	private void checkConditionalSubsystems(SimulinkModel model) {

		for (SimulinkBlock subsystem : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("SubSystem"), false, false)) {

			if (!SimulinkUtils.isConditionalSubsystem(subsystem)) {
				continue;
			}

			// Only the direct sub-blocks of this subsystem are inspected; other block types among
			// them are ignored.
			for (SimulinkBlock subBlock : subsystem.getSubBlocks()) {
				if (subBlock.isOfType("Outport") && initialOutputIsNotSet(subBlock)) {
					context.buildFinding(MessageFormat.format(FINDING_MESSAGE, subBlock.getName()),
							buildLocation().forSimulinkBlock(subBlock))
						.addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
				}
			}
		}
	}

	/** Checks all the merge blocks in the model */
	private void checkMergeBlocks(SimulinkModel model) {

		for (SimulinkBlock mergeBlock : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
				Collections.singleton("Merge"), false, false)) {

			for (SimulinkInPort inPort : mergeBlock.getInPorts()) {
				// Unconnected ports and lines without a source port are skipped here, so the calls
				// in the next condition always have a line and a source port to work on.
				if (inPort.isConnected() && inPort.getLine().getSrcPort() != null) {
					// The initial output is read from the Merge block itself, not from the outport
					// of the feeding subsystem.
					if (SimulinkUtils.isConditionalSubsystem(inPort.getLine().getSrcPort().getBlock())
							&& initialOutputIsNotSet(mergeBlock)) {
						context.buildFinding(MessageFormat.format(FINDING_MESSAGE, mergeBlock.getName()),
								buildLocation().forSimulinkBlock(mergeBlock))
							.addFindingProperties(RECOMMENDED_ACTION)
							.createAndStore();
						// Stopping after the first match keeps a Merge block fed by several
						// conditional subsystems to a single finding.
						break;
					}
				}
			}
		}
	}

	/** Checks if the 'InitialOutput' parameter is set for the given block */
	private static boolean initialOutputIsNotSet(SimulinkBlock outPortBlock) {
		// Null, "" and "[]" all count as unset; for example "0" gives false and "[]" gives true.
		String initialOutput = outPortBlock.getParameter("InitialOutput");
		if (initialOutput == null) {
			return true;
		}
		return initialOutput.isEmpty() || "[]".equals(initialOutput);
	}
}
