/*
 * Reports each Goto block whose tag visibility, as extracted by GotoFromResolver, is anything
 * other than LOCAL, and puts the visibility it found into the finding message. Without a model for
 * the file the check does nothing.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A check that evaluates a goto block if {@code goto tag visibility} is set to {@code Local}.
 */
@Check(id = "cqse.maab.na_0011", languages = { ELanguage.SIMULINK }, parameters = {})
public class SimulinkGotoScopeCheck extends CheckImplementationBase {

    // The same recommended action is attached to every finding this check creates.
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action", "Set " +
            "the block visibility to `Local`.");


    @Override
    public void execute() {
        // Preconditions
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Algorithm
        for (SimulinkBlock block : SimulinkUtils
                .listBlocksOfTypesDepthFirst(model, Collections.singleton("Goto"), false, false)) {
            GotoFromResolver.ETagVisibility visibility = GotoFromResolver.extractTagVisibility(block);

            // Any visibility other than LOCAL is reported, and its enum name goes into the message
            // so the finding shows the current setting.
            if (visibility != GotoFromResolver.ETagVisibility.LOCAL) {
                buildFinding("Goto block parameter *tag visibility* shall be set to `Local` but is " + visibility.name(),
                        buildLocation().forSimulinkBlock(block))
                        .addFindingProperties(RECOMMENDED_ACTION)
                        .createAndStore();
            }
        }
    }

}
