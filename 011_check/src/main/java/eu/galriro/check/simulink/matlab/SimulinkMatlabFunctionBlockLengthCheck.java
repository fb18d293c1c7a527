package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * MATLAB functions should not exceed a predefined code length.
 */
@Check(id = "cqse.maab.na_0016", languages = ELanguage.SIMULINK)
public class SimulinkMatlabFunctionBlockLengthCheck extends CheckImplementationBase {

    /**
     * Shared by every finding of this check, since the advice does not depend on which function is
     * too long.
     */
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
            "Recommended Action",
            "Further divide the MATLAB Function into sub functions.");

    /**
     * A function is reported only when its count is strictly greater than this value, so exactly
     * 60 lines passes with the default.
     */
    @CheckOption(name = "Maximum source lines of code per function", description = "The maximum number of lines per function in a Matlab Function block. "
            + "This does not include empty lines, comment lines, or lines with a function end keyword.")
    private int maximumFunctionLength = 60;

    /**
     * One parser instance is reused for every script of the model.
     */
    private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

    @Override
    public void execute() throws CheckException {
        // Without a model for this file the check ends without findings.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Check all Matlab Function block scripts in the model
        for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
            // A block may yield several scripts; each is parsed and checked on its own but
            // reported on the same block location.
            for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
                checkMatlabScriptSLOC(script, context.buildLocation().forSimulinkBlock(block));
            }
        }

        // Check all Matlab Function states within Stateflow machines in the model
        for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
            String script = StateflowUtils
                    .extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
            checkMatlabScriptSLOC(script,
                    context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
        }
    }

    /**
     * Perform a check on the MATLAB script to ensure none of the functions exceed the defined limit of the source
     * lines of code.
     *
     * @param script
     *            the code of the script
     * @param findingLocation
     *            the (virtual) location of the finding which is the MATLAB Function block within the Simulink or
     *            Stateflow model
     */
    private void checkMatlabScriptSLOC(String script, QualifiedNameLocation findingLocation) {
        // Check every function found anywhere in the parsed script
        List<ShallowEntity> entities = matlabParser.parseTopLevel(script, context.getUniformPath());
        // Nested and local functions are listed as well, so each is measured separately against
        // the limit.
        for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {

            int methodLength = countMatlabSLOC(method);
            if (methodLength > maximumFunctionLength) {
                // method is too long
                buildFinding("Function " + method.getName() + " is too long (" + methodLength + " source lines)",
                        findingLocation).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
            }
        }
    }

    /**
     * Returns the number of source lines of code of the given method, i.e. the number of distinct lines that contain
     * at least one token which is neither a comment, an end keyword nor a line break.
     *
     * @param method
     *            the shallow parsing entity representing the method
     * @return number of source lines of code
     */
    private static int countMatlabSLOC(ShallowEntity method) {
        // The tokens of a nested function are also part of its enclosing function, so such lines
        // count toward both.
        List<IToken> methodTokens = method.includedTokens();
        Set<Integer> codeLines = new HashSet<>();
        for (IToken token : methodTokens) {
            // Several tokens on one line collapse into a single entry, e.g. "x = 1; y = 2;" counts
            // as one line.
            int lineNumber = token.getLineNumber();
            ETokenType type = token.getType();
            // A line holding only a comment or a closing end adds nothing, while a line with code
            // and a trailing comment still counts.
            if (type != ETokenType.COMMENT && type != ETokenType.END && type != ETokenType.EOL) {
                codeLines.add(lineNumber);
            }
        }
        return codeLines.size();
    }
}
