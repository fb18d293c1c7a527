package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** CQSE-CHECK_BEGIN design check. */
@Check(id = "cqse.design.DiscreteBlock", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfDiscreteTimeIntegratorBlocksDesignCheck extends CheckImplementationBase {

	/** Recommended action to be added to findings of this check */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Move the block that requires elapsed time outside the Iterator Subsystem.");

	/** List of all the disallowed inner block types */
	private static final Set<String> DISALLOWED_INNER_BLOCK_TYPES = Set.of(
			"UnitDelay", "Delay", "DiscreteIntegrator",
			"DiscreteTransferFcn", "DiscreteFilter", "DiscreteZeroPole", "Difference", "Discrete Derivative",
			"DiscreteStateSpace", "First Order Transfer Fcn", "Lead or Lag Compensator", "Transfer Fcn Real Zero",
			"PID 1dof", "PID 2dof", "Tapped Delay Line", "DiscreteFir", "ZeroOrderHold");

	/**
	 * Reports every disallowed block that sits anywhere below a For or While Iterator Subsystem,
	 * not only its direct children, so one block can be reported through nested iterators only
	 * once.
	 */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// iteration through list of all the available blocks in the model
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// A block matches on either its type or its source type, so library blocks whose type
			// is generic are still caught by the source type.
			if (isDisallowedBlockType(block)) {
				checkDisallowedInnerBlock(block);
			}
		}
	}

	/**
	 * Checks whether the given block is a disallowed type, either by its type or
	 * by its source type.
	 */
	private static boolean isDisallowedBlockType(SimulinkBlock block) {
		// Both names are null-checked separately; a block with only one of them set is still
		// compared on the other.
		return (block.getType() != null && DISALLOWED_INNER_BLOCK_TYPES.contains(block.getType()))
				|| (block.getSourceType() != null && DISALLOWED_INNER_BLOCK_TYPES.contains(block.getSourceType()));
	}

	/**
	 * Checks if a disallowed block is used in one of its parents belonging to an
	 * Iterator Subsytem.
	 *
	 */
	private void checkDisallowedInnerBlock(SimulinkBlock block) {
		// The ancestor set covers all parents up to the model root, so a disallowed block deeply
		// nested in plain subsystems inside an iterator is still reported.
		if (hasAnyAncestorWith(block, SimulinkUtils::isForOrWhileIteratorSubsystem)) {
			String message = "Block that requires elapsed time " + MarkupUtils.formatAsSourceCode(block.getNamePretty())
					+ " is used inside Iterator Subsystem";
			buildFinding(message, buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}

	/**
	 * Calculate parent recursively by checking if any of its ancestors fulfill the
	 * predicate.
	 */
	private static boolean hasAnyAncestorWith(SimulinkBlock block, Predicate<SimulinkBlock> predicate) {
		// The parent set is computed from a one-element set holding only this block, so the block
		// itself matters only if it also appears among its own parents.
		Set<SimulinkBlock> parents = SimulinkUtils.calculateParentSet(CollectionUtils.asHashSet(block));
		return parents.stream().anyMatch(predicate);
	}
}
