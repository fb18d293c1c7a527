package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks whether unqualified/unspecific warning suppressions are used and whether
 * the `%#codegen` directive is located in the external MATLAB file.
 */
@Check(id = "cqse.hism.himl_0004", languages = { ELanguage.SIMULINK, ELanguage.MATLAB })
public class SimulinkMatlabWarningSuppressionCheck extends CheckImplementationBase {

    // This text names the ok directive, while DIRECTIVE_PREFIX_IGNORE_WARNING is what the matching
    // actually uses.
    private static final FindingPropertyList RECOMMENDED_ACTION_OK = FindingPropertyList
            .singleton("Recommended Action",
                    "Specify all ignored messages IDs explicitly by adding them to the `"
            + "%#ok" + "` directive in angle brackets.");

    private static final FindingPropertyList RECOMMENDED_ACTION_CODEGEN = FindingPropertyList
            .singleton("Recommended Action",
                    "Add the `" + "%#codegen" + "` directive to the function definition.");

    private static final String DIRECTIVE_CODEGEN = "%#codegen";

    private static final String DIRECTIVE_PREFIX_IGNORE_WARNING = "%#ok";

    @Override
    public void execute() throws CheckException {
        
        // Standalone MATLAB files get both checks; scripts embedded in Simulink models get only
        // the suppression check.
        if (context.getLanguage() == ELanguage.MATLAB) {
            String script = context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
            checkScriptForUnqualifiedSuppressions(script, buildLocation().forElement());
            checkScriptForCodeGenCheckEnabled(script);
        } else if (ELanguage.SIMULINK == context.getLanguage()

                && context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
            // The model is looked up a second time here; the condition above has already shown it
            // to be present.
            SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().get();

            // Check all Matlab Function block scripts in the model
            for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
                for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
                    checkScriptForUnqualifiedSuppressions(script, context.buildLocation().forSimulinkBlock(block));
                }
            }

            // Check all Matlab Function states within Stateflow machines in the model

            for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
                String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
                checkScriptForUnqualifiedSuppressions(script,
                        context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
            }

        }
    }

    /**
     * Identifies all Matlab warning suppressions that are not fully qualified with a warning id.
     *
     * @param script
     *            the content of the Matlab script to check
     * @param forElement 
     *            the location used for the findings if it is a {@link QualifiedNameLocation}; otherwise each finding
     *            gets the location of its token
     */
    private void checkScriptForUnqualifiedSuppressions(String script, ElementLocation forElement) {
        // Comment tokens are compared after trimming, so leading whitespace before the directive
        // does not hide it.
        List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());
        // A suppression counts as qualified when at least one character sits between angle
        // brackets after the prefix, e.g. "%#ok<NASGU>"; "%#ok" and "%#ok<>" are reported.
        tokens
        .stream()
        .filter(t -> t.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT)
        .filter(token -> token.getText().trim().startsWith(DIRECTIVE_PREFIX_IGNORE_WARNING))  // is an '%#ok' directive
        .filter(token -> !token.getText().matches(DIRECTIVE_PREFIX_IGNORE_WARNING + ".*<.+>.*")) // exclude explicitly qualified suppressions with warning IDs
        .forEach(
                token -> {
                    // In different check contexts we can have a custom ElementLocation
                    // Therefore here we check whether we have a QualifiedNameLocation as ElementLocation or not
                    // If no then we re-generate the ElementLocation by using  ' buildLocation().forToken(token)'
                    // This is the default behavior and will create a Token location
                    ElementLocation location = forElement instanceof QualifiedNameLocation? 
                            forElement : buildLocation().forToken(token).orElseThrow();
                    
                    // Without a qualified-name location, orElseThrow makes a token that cannot be
                    // located abort the check.
                    buildFinding("`#ok` comment does not specify message ID(s) in `" + token.getText() + "`",
                            location)
                    .addFindingProperties(RECOMMENDED_ACTION_OK).createAndStore();
                });
    }

    /**
     * Checks whether the MATLAB script contains the necessary compiler directive for code generation activation.
     */
    private void checkScriptForCodeGenCheckEnabled(String script) {
        // Each call scans the script again, independently of the suppression check.
        List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());

        // The whole trimmed comment must equal the directive, so a trailing note after "%#codegen"
        // in the same comment is not accepted.
        boolean hasCodeGenDirective = tokens.stream()
                .filter(t -> t.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT)
                .anyMatch(token -> token.getText().trim().equals(DIRECTIVE_CODEGEN));

        // At most one finding per file, placed on the whole file rather than on a line.
        if (!hasCodeGenDirective) {
            buildFinding("Directive `" + DIRECTIVE_CODEGEN + "` not found in the file with the external function definition",
                    buildLocation().forElement()).addFindingProperties(RECOMMENDED_ACTION_CODEGEN)
                    .createAndStore();
        }
    }
}
