/*
 * Reports, once per Stateflow state, the first `exit` action keyword found in that state's label.
 * `execute` loads the model of the current model file and walks every chart of its Stateflow
 * machine and every state of each chart depth first. It hands each state to `checkActionsOfState`,
 * which splits the label into actions and scans each action's declaration tokens.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;

import java.util.Optional;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Reports Stateflow states that use the {@link EStateflowStateActionType#EXIT}
 * state action type.
 */
@Check(id = "cqse.jmaab.jc_0740", languages = ELanguage.SIMULINK)
public class SimulinkStateflowUseExitInStateActionCheck extends CheckImplementationBase {

    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Remove the " +
            "'exit' action type and introduce state transitions for the intended logic.");

    @Override
    public void execute() {
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

        // A model without a Stateflow machine has no charts to walk, so returning here avoids
        // dereferencing a null machine in the loop below.
        if (model == null || model.getStateflowMachine() == null) {
            return;
        }

        for (StateflowChart chart : model.getStateflowMachine().getCharts(false)) {
            for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
                checkActionsOfState(state);
            }
        }
    }

    /**
     * Check whether 'exit' action occurs for the given state.
     */
    private void checkActionsOfState(StateflowState state) {
        // Actions are visited in the order the split returns them, and the return below stops at
        // the first match, so a state with several `exit` declarations yields one finding.
        for (StateflowStateAction stateAction : StateflowCheckUtils.splitStateActionsFromStateLabel(state)) {
            // `fromString` gives an Optional, and `isPresent` is tested before `get`, so tokens
            // that name no action type are simply skipped.
            Optional<IToken> exitToken = stateAction.actionDeclaration.stream()
                    .filter(x -> EStateflowStateActionType.fromString(x.getText()).isPresent()
                            && EStateflowStateActionType.fromString(x.getText()).get() == EStateflowStateActionType.EXIT)
                    .findFirst();
            if (exitToken.isPresent()) {
                String stateName = StateflowUtils.getStateName(state);
                buildFinding("Stateflow state " + MarkupUtils.formatAsSourceCode(stateName) + " "
                                + "contains action type " + MarkupUtils.formatAsSourceCode(exitToken.get().getText())
                                +  " in line " + (exitToken.get().getLineNumber() + 1),
                        // start line number in tokens are 0-based
                        buildLocation().forStateflowNode(state)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
                // Leaving the method here also skips the state's remaining actions, not just the
                // current one.
                return;
            }
        }

    }
}
