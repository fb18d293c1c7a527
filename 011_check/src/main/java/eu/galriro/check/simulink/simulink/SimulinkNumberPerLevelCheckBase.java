/*
 * Abstract base for checks that count objects on each level of a Simulink model and report levels
 * holding more than a threshold. execute loads the model, then checkRoot compares the count for
 * the model itself against the root threshold, and checkSubsystems compares each SubSystem block's
 * count against the per-level threshold. Subclasses supply the counting, both thresholds and the
 * object name used in messages. Each over-limit level yields one finding whose message and
 * recommended action are built from the same two format strings.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;

import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class for checking number of objects per level like blocks or signals
 */
public abstract class SimulinkNumberPerLevelCheckBase extends CheckImplementationBase {

	/** Finding message */
	private static final String FINDING_MESSAGE = "%s has too many %s on one level (%d)";

	/** Recommended action message */
	private static final String RECOMMENDED_ACTION_MESSAGE = "Refactor the model such that %s only contains %d %s";

	/** Returns object name */
	protected abstract String getCountObjectName();

	/** Returns an integer with the num allowed objects per level*/
	protected abstract int getObjectsPerLevelThreshold();

	/** Returns an integer with the num allowed objects per root level*/
	protected abstract int getRootLevelThreshold();
	
	/**
	 * Returns integer containing the number of counted objects inside the block.
	 */
	protected abstract int determineNumberOfObjects(SimulinkBlock block);
	
	@Override
	public void execute() throws CheckException {

		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		// Without a model for the current file there is nothing to count, so no finding is
		// reported.
		if (model == null) {
			return;
		}

		checkRoot(model);
		checkSubsystems(model);
	}

	private void checkRoot(SimulinkModel model) {
		int numberOfBlocks = determineNumberOfObjects(model);

		// The comparison is strictly greater, so a count equal to the root threshold passes; with
		// a threshold of 30, a root holding 31 objects is reported.
		if (numberOfBlocks > getRootLevelThreshold()) {
			String findingMessage = getFormattedFindingMessage(numberOfBlocks, "The model's root");
			FindingPropertyList findingProperties = FindingPropertyList.singleton(
					"Recommended Action",
					getFormattedRecommendedActionMessage("the model's root", getRootLevelThreshold()));

			buildFinding(findingMessage, buildLocation().forSimulinkBlock(model)).addFindingProperties(findingProperties)
					.createAndStore();
		}
	}

	private void checkSubsystems(SimulinkModel model) {
		// Each SubSystem block is judged only by its own level count from
		// determineNumberOfObjects, against the per-level threshold rather than the root one.
		for (SimulinkBlock subsystemToCheck : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("SubSystem"), false, false)) {
			int numberOfBlocks = determineNumberOfObjects(subsystemToCheck);

			if (numberOfBlocks > getObjectsPerLevelThreshold()) {
				String formattedBlockName = MarkupUtils.formatAsSourceCode(subsystemToCheck.getName());
				String findingMessage = getFormattedFindingMessage(numberOfBlocks, formattedBlockName);
				FindingPropertyList findingProperties = FindingPropertyList.singleton(
						"Recommended Action",
						getFormattedRecommendedActionMessage(formattedBlockName, getObjectsPerLevelThreshold()));

				buildFinding(findingMessage, buildLocation().forSimulinkBlock(subsystemToCheck))
						.addFindingProperties(findingProperties)
						.createAndStore();
			}
		}
	}

	/**
	 * Example: with object name Blocks, 12 counted objects and block name X, the message reads 'X
	 * has too many Blocks on one level (12)'.
	 */
	private String getFormattedFindingMessage(int numberOfBlocks, String blockName) {
		return String.format(FINDING_MESSAGE, blockName, getCountObjectName(), numberOfBlocks);
	}

	private String getFormattedRecommendedActionMessage(String blockName, int maxNumberAllowedObjects) {
		return String.format(RECOMMENDED_ACTION_MESSAGE, blockName, maxNumberAllowedObjects, getCountObjectName());
	}
}
