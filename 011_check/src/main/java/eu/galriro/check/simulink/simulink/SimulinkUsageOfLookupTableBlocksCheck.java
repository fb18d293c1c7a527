/*
 * Reports lookup and interpolation blocks in a Simulink model whose protection against
 * out-of-range input or index has been removed from generated code. execute fetches the model for
 * the current file and stops if there is none. It then lists the blocks of the two lookup types,
 * and separately the interpolation type, depth-first, handing each block to its checker. Each
 * checker reads one block parameter and stores a finding with its recommended action only when
 * that value is exactly "on".
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks the usage of Simulink's Lookup-Table blocks
 */
@Check(id = "cqse.hism.hisl_0033", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfLookupTableBlocksCheck extends CheckImplementationBase {

    /** Recommended action for Lookup_n-D blocks and PreLookup blocks */
    private static final FindingPropertyList RECOMMENDED_ACTION_LOOKUP_BLOCKS = FindingPropertyList.singleton(
            "Recommended Action", "Clear block parameter `Remove protection against out-of-range input in generated code`.");

    /** Recommended action for Interpolation_n-D blocks */
    private static final FindingPropertyList RECOMMENDED_ACTION_INTERPOLATION_BLOCKS = FindingPropertyList.singleton(
            "Recommended Action",
            "Clear block parameter `Remove protection against out-of-range index in generated code`.");

    @Override
    public void execute() {
        // The model is optional, so a file without one is mapped to null here and produces no
        // findings.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Lookup_n-D and PreLookup blocks both carry the RemoveProtectionInput parameter, so one
        // listing feeds both types to the same checker.
        SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Lookup_n-D", "PreLookup"), false, false)
                .forEach(this::checkLookupBlock);

        // Interpolation_n-D blocks use a different parameter, RemoveProtectionIndex, so they are
        // listed separately and get their own recommended action.
        SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Interpolation_n-D"), false, false)
                .forEach(this::checkInterpolationBlock);
    }

    /**
     * Checks Lookup_n-D blocks and PreLookup blocks
     * 
     * @param block
     *            Simulink block Lookup_n-D or PreLookup
     */
    private void checkLookupBlock(SimulinkBlock block) {
        String paramRemoveProtectionInput = block.getParameter("RemoveProtectionInput");
        // Putting the literal first means a missing parameter (null) gives false instead of an
        // exception. The comparison is case-sensitive, so "off", "On" or an absent value all
        // produce no finding.
        if ("on".equals(paramRemoveProtectionInput)) {
            // The message names the block's actual type, which separates Lookup_n-D findings from
            // PreLookup findings that share the same recommended action.
            buildFinding(
                    "Block of type " + block.getType()
                            + " has set parameter 'Remove protection against out-of-range input in generated code' to 'on'",
                    buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION_LOOKUP_BLOCKS)
                            .createAndStore();
        }
    }

    /**
     * Checks Interpolation_n-D blocks
     * 
     * @param block
     *            Simulink block Interpolation_n-D
     */
    public void checkInterpolationBlock(SimulinkBlock block) {
        String paramRemoveProtectionIndex = block.getParameter("RemoveProtectionIndex");
        // Follows the same rule as the lookup check: only the exact value "on" triggers a finding,
        // and a null parameter does not.
        if ("on".equals(paramRemoveProtectionIndex)) {
            buildFinding(
                    "Block of type " + block.getType()
                            + " has set parameter 'Remove protection against out-of-range index in generated code' to 'on'",
                    buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION_INTERPOLATION_BLOCKS)
                            .createAndStore();
        }
    }
}
