package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A finding should be created when a Constant block is the first input of a Relational Operator block.
 */
@Check(id = "cqse.maab.jc_0131", languages = { ELanguage.SIMULINK })
public class SimulinkUsageOfRelationalOperatorBlocksCheck extends CheckImplementationBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "Constant block is used as the first input of a Relational Operator block";

	/** Recommended Action */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Move Constant block to the second input port of the Relational Operator block.");

	@Override
	public void execute() {

		// obtain Simulink model from the context
		Optional<SimulinkModel> maybeModel = context.getSimulinkContext().getSimulinkModelForModelFile();
		if (maybeModel.isEmpty()) {
			return;
		}

		// iterate over all Relational Operator blocks
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(maybeModel.get(), false, false)) {
			// Only blocks of type RelationalOperator are checked; all other blocks are passed
			// over.
			if (!block.isOfType("RelationalOperator")) {
				continue;
			}
			checkRelationalOperator(block);
		}
	}

	/**
	 * Checks the order of Constant and non-Constant block in Relational Operator block. Creates a finding if a
	 * Constant block is the first input of the Relational Operator block.
	 * 
	 * @param block
	 *            the Relational Operator Simulink block
	 */
	private void checkRelationalOperator(SimulinkBlock block) {
		// obtain input lines
		List<SimulinkLine> inLines = block.getInLines();
		// With fewer than two inputs no order can be compared, so the block is skipped.
		if (inLines.size() < 2) {
			return;
		}

		// check for finding. Consider the first two inputs of the Relational Operator
		if (hasConstantSrcBlock(inLines.get(0)) && !hasConstantSrcBlock(inLines.get(1))) {
			buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}

	/**
	 * Checks whether a Constant block is the source of the given line.
	 * 
	 * @param line
	 *            input line.
	 */
	private static boolean hasConstantSrcBlock(SimulinkLine line) {
		SimulinkOutPort srcPort = line.getSrcPort();
		// An unconnected line has no source port and is treated as non-Constant.
		return (srcPort != null) && srcPort.getBlock().isOfType("Constant");
	}
}
