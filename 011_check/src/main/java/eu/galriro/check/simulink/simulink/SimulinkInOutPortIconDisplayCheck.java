/*
 * Reports each Inport and Outport block whose IconDisplay parameter is present and differs from
 * "Port number", quoting the actual and the expected setting as source code in the finding
 * message. execute gets the model, walks the matching blocks depth-first and hands each to
 * checkBlockIconDisplay, which builds and stores the finding.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements MAAB Rule 81: Block icons of inports and outports should display the port number in Simulink.
 */
@Check(id = "cqse.maab.jc_0081", languages = { ELanguage.SIMULINK })
public class SimulinkInOutPortIconDisplayCheck extends CheckImplementationBase {

    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Change the Icon Display setting of Inport and Outport blocks to Port number.");

    @Override
    public void execute() {
        SimulinkModel model;
        Optional<SimulinkModel> optionalSimulinkModel = context.getSimulinkContext().getSimulinkModelForModelFile();
        // With no model for this file there is nothing to check, so the method returns without
        // findings.
        if (optionalSimulinkModel.isEmpty()) {
            return;
        } else {
            model = optionalSimulinkModel.get();
        }

        for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
                CollectionUtils.asHashSet("Inport", "Outport"), false, false)){

            // Each port block is judged on its own, so two differing ports give two findings.
            checkBlockIconDisplay(block);
        }
    }

    // Blocks that do not list IconDisplay among their parameter names are skipped, so only an
    // explicit setting is ever compared.
    private void checkBlockIconDisplay(SimulinkBlock block){
        if (!block.getParameterNames().contains("IconDisplay")){
            return;
        }
        String iconDisplayValue = block.getParameter("IconDisplay");
        // The comparison is exact and case-sensitive, so any value not spelled exactly "Port
        // number" is reported, with both values shown in the message.
        if (!iconDisplayValue.equals("Port number")){
            buildFinding("Icon Display setting is set to " +
                    MarkupUtils.formatAsSourceCode(iconDisplayValue)
                    + " instead of "
                    + MarkupUtils.formatAsSourceCode("Port number"),
                    buildLocation().forSimulinkBlock(block))
                    .addFindingProperties(RECOMMENDED_ACTION)
                    .createAndStore();
        }

    }
}
