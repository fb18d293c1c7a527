/*
 * Scans every block of the model for embedded MATLAB scripts and reports a block once if any of
 * its scripts has an if/elseif/else pattern with an empty or missing else clause. Each script is
 * tokenized as MATLAB together with the file's uniform path, and the token list goes to the shared
 * MATLAB language feature parser, which decides whether the pattern is incomplete. If a block
 * yields an empty script list, the loop is skipped and the block is not reported.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks embedded MATLAB scripts of Simulink blocks for empty or missing else clauses.
 */
@Check(id = "cqse.hism.himl_0006", languages = { ELanguage.SIMULINK })
public class SimulinkIfElseifElsePatternCheck extends CheckImplementationBase {

    /** Finding message for Simulink models where incomplete if/elseif/else was detected */
    private static final String EMPTY_ELSE_FINDING_MESSAGE = "Inappropriate if/elseif/else patterns are present in the embedded MATLAB code";

    /** Recommended action for Simulink model related findings */
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "For every if/elseif/else pattern, add an else statement that includes at least one meaningful comment.");

    @Override
    public void execute() {
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) { return; }
        // No block type filter is applied here; which blocks have scripts is left to
        // StateflowUtils.
        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
            // A block gets at most one finding, even when several of its scripts match.
            if(blockContainsScriptWithEmptyOrMissingElseClause(block)) {
                buildFinding(EMPTY_ELSE_FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
                        .addFindingProperties(RECOMMENDED_ACTION)
                        .createAndStore();
            }
        }
    }

    /** Checks for a given Simulink block whether the included script uses a proper if/elseif/else pattern */
    private boolean blockContainsScriptWithEmptyOrMissingElseClause(SimulinkBlock block) {
        List<String> scripts = StateflowUtils.extractMatlabScriptsFromBlock(block);
        // Each script is tokenized on its own, so a pattern is never judged across two scripts.
        for (String script : scripts) {
            List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());
            // Returning on the first matching script skips the rest; the outcome for the block
            // would be the same.
            if (LanguageFeatureParser.MATLAB.hasEmptyOrMissingElseClause(tokens)) {
                return true;}
        }
        return false;
    }
}
