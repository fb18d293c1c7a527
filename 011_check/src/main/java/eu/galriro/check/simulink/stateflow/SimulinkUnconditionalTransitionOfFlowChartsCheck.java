package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.simulink.StateflowCheckUtils;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * [MathWorks JMAAB JC_0773] Use of unconditional transitions originating from junctions
 */
@Check(id = "cqse.jmaab.jc_0773", languages = { ELanguage.SIMULINK })
public class SimulinkUnconditionalTransitionOfFlowChartsCheck extends CheckImplementationBase {

    /** The message for an unconditional transition finding */
    private static final String NO_UNCONDITIONAL_TRANSITION_FINDINGS_MESSAGE = "Stateflow junction shall provide an outgoing unconditional transition";

    /** The message for an execution order finding */
    private static final String EXECUTION_ORDER_FINDINGS_MESSAGE = "Outgoing unconditional transitions from Stateflow junctions shall be executed last";

    /** The recommended action for an unconditional transition finding */
    private static final FindingPropertyList NO_UNCONDITIONAL_TRANSITION_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Consider adding an unconditional transition to the junction.");

    /** The recommended action for an execution order finding */
    private static final FindingPropertyList EXECUTION_ORDER_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Consider setting the order of execution of the unconditional transition to the highest value (i.e., lowest priority).");

    /** The logger */
    private static final Logger LOGGER =LogManager.getLogger();

    @Override
    public void execute() {
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

        // A model without a Stateflow machine has no junctions to check.
        if (model == null || model.getStateflowMachine() == null) {
            return;
        }

        StateflowMachine stateflowMachine = model.getStateflowMachine();
        for (StateflowChart chart : stateflowMachine.getCharts(false)) {
            checkUnconditionalTransitionsOfChart(chart);
        }

    }

    /**
     * Checks the outgoing unconditional transitions of the junctions of the given chart
     *
     * @param chart
     *            the identified chart
     */
    private void checkUnconditionalTransitionsOfChart(StateflowChart chart) {
        for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {

            // Only junctions can raise the missing unconditional transition finding; a junction
            // that has none goes no further and is not checked for order.
            if (node instanceof StateflowJunction && !containsUnconditionalTransitionOrEmpty(node)) {
                buildFinding(NO_UNCONDITIONAL_TRANSITION_FINDINGS_MESSAGE, buildLocation().forStateflowNode(node))
                        .addFindingProperties(NO_UNCONDITIONAL_TRANSITION_RECOMMENDED_ACTION).createAndStore();
            } else {
                // Non-junction nodes and junctions that pass the first test both reach the
                // execution order check.
                Optional<Long> optOrderOfLastExecutedTransition = getOrderOfLastExecutedTransition(node);
                if (optOrderOfLastExecutedTransition.isEmpty()) {
                    continue;
                }
                checkExecutionOrderOfUnconditionalTransitions(node, optOrderOfLastExecutedTransition.get());
            }
        }
    }

    /**
     * Checks whether unconditional transitions of the given {@link StateflowNodeBase node} are performed last
     *
     * @param node
     *            the identified junction
     * @param orderOfLastExecutedTransition
     *            the order of last executed transition of the junction
     */
    private void checkExecutionOrderOfUnconditionalTransitions(StateflowNodeBase node, long orderOfLastExecutedTransition) {
        String nodeQualifiedName = node.buildQualifiedName();
        for (StateflowTransition transition : node.getOutTransitions()) {
            Optional<Long> optExecutionOrder = getTransitionExecutionOrder(transition, nodeQualifiedName);
            if (optExecutionOrder.isEmpty()) {
                continue;
            }

            long executionOrder = optExecutionOrder.get();
            // A transition is flagged when it is unconditional but its order differs from the
            // highest order among the out transitions, meaning a conditional transition runs after
            // it.
            if (StateflowCheckUtils.isUnconditionalTransition(transition) && orderOfLastExecutedTransition != executionOrder) {
                buildFinding(EXECUTION_ORDER_FINDINGS_MESSAGE, buildLocation().forStateflowTransition(transition))
                        .addFindingProperties(EXECUTION_ORDER_RECOMMENDED_ACTION).createAndStore();
                // Stopping after the first hit keeps a node with several early unconditional
                // transitions to a single finding.
                break; // create at most one finding per node
            }
        }

    }

    /**
     * Get the highest order of the out transitions of a junction
     *
     * @param node
     *            the junction
     * @return the order of last executed transition, or an empty {@link Optional} if the node has fewer than two out
     *         transitions
     */
    private static Optional<Long> getOrderOfLastExecutedTransition(StateflowNodeBase node) {
        UnmodifiableSet<StateflowTransition> outTransitions = node.getOutTransitions();
        // With fewer than two out transitions there is no relative order to compare, so the order
        // check is skipped.
        if (outTransitions.size() < 2) {
            return Optional.empty();
        }

        String nodeQualifiedName = node.buildQualifiedName();
        // Starting at 0 means that if no transition has a parseable order, 0 is returned and every
        // parseable order then differs from it.
        long maxOrder = 0;
        for (StateflowTransition transition : outTransitions) {
            Optional<Long> optionalExecutionOrder = getTransitionExecutionOrder(transition, nodeQualifiedName);

            if (optionalExecutionOrder.isEmpty()) {
                continue;
            }

            long order = optionalExecutionOrder.get();
            if (order > maxOrder) {
                maxOrder = order;
            }
        }
        return Optional.of(maxOrder);
    }

    /**
     * Retrieve the execution order of the given {@link StateflowTransition}
     *
     * @param transition
     *            the transition
     * @param nodeQualifiedPath
     *            the qualified path of the node to which the transition belongs
     * @return the execution order of the given transition, or an empty {@link Optional} when the execution order does
     *         not exist or is not a valid number (see {@link Long#parseLong parseLong})
     */
    private static Optional<Long> getTransitionExecutionOrder(StateflowTransition transition, String nodeQualifiedPath) {
        String executionOrder = transition.getParameter("executionOrder");
        try {
            // A missing or non-numeric executionOrder parameter makes parseLong throw; the
            // transition is then logged and skipped by the callers.
            return Optional.of(Long.parseLong(executionOrder));
        } catch (NumberFormatException e) {
            LOGGER.warn(MessageFormat.format("Not a valid execution order: {0} for transition ({1}) in node ({2})", executionOrder, transition.buildQualifiedName(), nodeQualifiedPath));
            return Optional.empty();
        }
    }

    /**
     * Checks whether or not a junction contains an unconditional transition
     *
     * @param node
     *            the junction
     * @return {@code true} if the junction has an outgoing unconditional transition, or if it does not have any
     *         out transition, {@code false} otherwise
     */
    private static boolean containsUnconditionalTransitionOrEmpty(StateflowNodeBase node) {
        Set<StateflowTransition> outTransitions = node.getOutTransitions();
        // A junction with no out transitions is a flow end point, so it passes instead of raising
        // a finding.
        return outTransitions.stream().anyMatch(StateflowCheckUtils::isUnconditionalTransition) || outTransitions.isEmpty();
    }

}
