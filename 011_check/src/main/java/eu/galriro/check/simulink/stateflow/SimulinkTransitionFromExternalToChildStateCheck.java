package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Reports transitions between states that lead into a nested child state of
 * another state.
 */
@Check(id = "cqse.maab.jc_0723", languages = ELanguage.SIMULINK)
public class SimulinkTransitionFromExternalToChildStateCheck extends CheckImplementationBase {

	private static final String TRANSITION_TO_EXTERNAL_CHILD_FINDING_MESSAGE = "There is a transition from state %s to external child state %s";
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Consider changing the chart to avoid transitions to external child states.");

	/**
	 * Checks for transitions between uncommented states whose destination is not
	 * located directly in the chart and whose destination parent hierarchy does
	 * not contain the parent of the source state. For each such transition a
	 * finding is generated.
	 */
	@Override
	public void execute() {
		SimulinkModel model = (SimulinkModel) context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if(model == null) {
			return;
		}
		
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Only blocks that wrap a Stateflow chart contain transitions to inspect.
			if (!(block instanceof StateflowBlock stateFlow))
				continue;

			for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(stateFlow.getChart(), false)) {

				StateflowNodeBase srcNode = transition.getSrc();
				StateflowNodeBase dstNode = transition.getDst();

				// Transitions that start or end at junctions, or at other non-state nodes, fall
				// outside this rule.
				if (!(dstNode instanceof StateflowState) || !(srcNode instanceof StateflowState))
					continue;

				if (StateflowUtils.isCommented(srcNode) || StateflowUtils.isCommented(dstNode))
					continue;

				// A transition is flagged only when the destination's parent is not the source's
				// parent, or one of its allowed ancestors, and the destination does not sit
				// directly in the chart. Entering a top-level state is therefore always allowed.
				if (!destinationAncestorIsParentOfSource((IStateflowNodeContainer<?>) dstNode.getParent(),
						(IStateflowNodeContainer<?>) srcNode.getParent())
						&& !(dstNode.getParent() instanceof StateflowChart)) {
					StateflowState srcState = (StateflowState) srcNode;
					StateflowState dstState = (StateflowState) dstNode;
					buildFinding(
							String.format(TRANSITION_TO_EXTERNAL_CHILD_FINDING_MESSAGE,
									StateflowUtils.getStateName(srcState), StateflowUtils.getStateName(dstState)),
							buildLocation().forStateflowTransition(transition)).addFindingProperties(RECOMMENDED_ACTION)
							.createAndStore();

				}

			}
		}
	}

	/**
	 * Determines whether the parent of the destination state is the parent of the
	 * source state. If the source parent is a {@link StateflowBlock}, the ancestor
	 * states of the destination parent are checked recursively as well.
	 */
	private static boolean destinationAncestorIsParentOfSource(IStateflowNodeContainer<?> dstParent,
			IStateflowNodeContainer<?> srcParent) {
		// Avoid NullPointerException if a parent does not exist.
		if (srcParent == null || dstParent == null) {
			// If either state lacks a container, the two cannot be related, so the transition
			// counts as entering a foreign child.
			return false;
		}

		if (dstParent.equals(srcParent)) {
			return true;
		}

		// The walk up the destination's state ancestors continues only when the source's parent is
		// a block. Sources nested inside a state match only a direct shared parent.
		if (dstParent.getParent() instanceof StateflowState && srcParent instanceof StateflowBlock) {
			return destinationAncestorIsParentOfSource((IStateflowNodeContainer<?>) dstParent.getParent(), srcParent);
		}

		return false;
	}
}
