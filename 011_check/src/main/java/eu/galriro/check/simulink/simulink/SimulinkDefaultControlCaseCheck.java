/*
 * Reports a finding for each If block whose ShowElse parameter is "off" and each SwitchCase block
 * whose ShowDefaultCase parameter is "off", in the model loaded for the current model file. The
 * two block types are scanned in separate depth-first passes, so all If findings are stored before
 * any SwitchCase findings.
 */
package eu.galriro.check.simulink.simulink;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Detects if the default case of 'if' and 'switch' blocks is turned off and reports appropriate findings.
 */
@Check(id = "cqse.jmaab.jc_0656",
        languages = ELanguage.SIMULINK)
public class SimulinkDefaultControlCaseCheck extends CheckImplementationBase {

    private static final FindingPropertyList RECOMMENDED_ACTION_IF = FindingPropertyList.singleton(
            "Recommended Action", "Enable the `else` case of the affected `if` blocks.");
    private static final FindingPropertyList RECOMMENDED_ACTION_SWITCH = FindingPropertyList.singleton(
            "Recommended Action", "Enable the `default` case of the affected `switch` block.");

    @Override
    public void execute() {
        // Without a model for this file there is nothing to scan, so the check ends without
        // findings.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Only blocks of type If are listed here; SwitchCase blocks get their own pass below.
        for (SimulinkBlock sbi : SimulinkUtils.listBlocksOfTypesDepthFirst(model, ImmutableSet.of("If"), false, false)) {
            // Check if If-block has "else" turned off
            if ("off".equals(sbi.getParameter("ShowElse"))) {
                // Only the exact value "off" triggers a finding. A missing parameter or any other
                // value passes, because "off".equals(null) is false.
                buildFinding("Default `else` case missing (turned off) for `if` block",
                             buildLocation().forSimulinkBlock(sbi)).addFindingProperties(RECOMMENDED_ACTION_IF)
                                        .createAndStore();
            }
        }

        for (SimulinkBlock sbi : SimulinkUtils.listBlocksOfTypesDepthFirst(model, ImmutableSet.of("SwitchCase"), false,
                                                                           false)) {
            // Check if Switch-Case-block has default-case turned off
            if ("off".equals(sbi.getParameter("ShowDefaultCase"))) {
                // The same rule holds as for If blocks: a null or non-"off" ShowDefaultCase is
                // accepted.
                buildFinding("Case `default` missing (turned off) for `switch` block",
                             buildLocation().forSimulinkBlock(sbi)).addFindingProperties(RECOMMENDED_ACTION_SWITCH)
                                        .createAndStore();
            }
        }
    }

}
