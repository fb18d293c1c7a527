/*
 * Reports sample time-dependent blocks placed directly inside For or While Iterator subsystems.
 * execute lists the model's blocks depth-first, keeps only iterator subsystems and hands each to
 * findSampleTimeDependentBlocks, which tests that subsystem's direct children with
 * isSampleTimeDependentBlock and stores one finding per match. The matched names come from the
 * configurable set sampleTimeDependentBlockAndSourceTypes, compared against the block type or, for
 * referenced blocks, the source type.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** CQSE-CHECK_BEGIN HISL_0007 true */
@Check(id = "cqse.hism.hisl_0007", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfForOrWhileIteratorSubsystems extends CheckImplementationBase {

	/** Recommended action to be added to findings of this check */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Remove time-dependent block from For or While Iterator subsystems.");

	/**
	 * List of all the sample time-dependent block and source types, for which
	 * findings are reported.
	 */
	@CheckOption(name = "Block/source types of sample time-dependent blocks", description = "A list of all the sample time-dependent block types or, if the block type is `Reference`, the source type. See "
			+ "[Configuring Simulink Block Types](./documentation/howto/improving-analysis-results-for-simulink/#configuring-block-types-in-simulink-analyses).", multilineText = true)
	private Set<String> sampleTimeDependentBlockAndSourceTypes = CollectionUtils.asHashSet("DiscreteStateSpace",
			"DiscreteIntegrator", "DiscreteFir", "DiscreteFilter", "DiscreteTransferFcn", "DiscreteZeroPole",
			"First Order Transfer Fcn", "Transfer Fcn Real Zero", "Lead or Lag Compensator",
			"Discrete Transfer Function with Initial Outputs", "Discrete Transfer Function with Initial States",
			"Discrete Zero-Pole with Initial Outputs", "Discrete Zero-Pole with Initial States", "Discrete Derivative");

	@Override
	public void execute() {
		Optional<SimulinkModel> model = context.getSimulinkContext().getSimulinkModelForModelFile();
		// Without a model for the current file there is nothing to inspect, so the check ends with
		// no findings.
		if (model.isEmpty()) {
			return;
		}

		// Every iterator subsystem in the hierarchy is visited, including nested ones, so each
		// block is checked against its own immediate parent only.
		SimulinkUtils.listBlocksDepthFirst(model.get(), false, false).stream()
				.filter(SimulinkUtils::isForOrWhileIteratorSubsystem)
				.forEach(this::findSampleTimeDependentBlocks);
	}

	/**
	 * Find sample time-dependent blocks among the direct sub-blocks of the given
	 * Simulink For or While Iterator Subsystem block.
	 */
	private void findSampleTimeDependentBlocks(SimulinkBlock block) {
		// Only direct children are examined; a time-dependent block inside a plain subsystem
		// nested in the iterator subsystem is not reported.
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			// Commented-out blocks are skipped and never produce a finding.
			if (SimulinkUtils.isCommentedBlock(subBlock)) {
				continue;
			}

			if (isSampleTimeDependentBlock(subBlock)) {
				// The message names the resolved type, which is not necessarily the string that
				// matched the set.
				buildFinding("Block of type " + subBlock.getResolvedType()
						+ " shall not be used in a For or While Iterator Subsystem",
						buildLocation().forSimulinkBlock(subBlock)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

	/** Retrieves whether the given block is a sample time-dependent block. */
	private boolean isSampleTimeDependentBlock(SimulinkBlock block) {
		// A null type or source type never matches; otherwise membership is an exact,
		// case-sensitive string comparison.
		String typeOrSourceType = SimulinkUtils.getTypeOrSourceType(block);
		return typeOrSourceType != null && sampleTimeDependentBlockAndSourceTypes.contains(typeOrSourceType);
	}

}
