/*
 * Reports string literals in the MATLAB scripts of a Simulink model's MATLAB Function blocks and
 * Stateflow MATLAB function states. Each script is tokenized as MATLAB, and at most one finding is
 * made per script, pointing at its first string literal.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Check that reports string literals in Matlab functions. */
@Check(id = "cqse.maab.na_0021", languages = { ELanguage.SIMULINK })
public class SimulinkStringInMatlabFunctionBlockCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Consider using enumerations instead of character vectors.");

	@Override
	public void execute() throws CheckException {
		// With no model for the file, the check ends without findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
			// Each script of a block is scanned separately, so a block with several scripts can
			// get several findings at the same block location.
			for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
				checkStringLiteralsInScript(script, context.buildLocation().forSimulinkBlock(block));
			}
		}

		for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
			String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
			checkStringLiteralsInScript(script, context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
		}
	}

	private void checkStringLiteralsInScript(String script, QualifiedNameLocation scriptLocation) {
		// A plain token scan is enough here; the script is not parsed.
		List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());

		// only the first string literal of the script is reported
		final int tokenIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.STRING_LITERAL);
		// A script without any string literal produces no finding.
		if (tokenIndex == -1) {
			return;
		}

		IToken illegalToken = tokens.get(tokenIndex);
		int line = illegalToken.getLineNumber();
		// A line of -1 suppresses the finding for the whole script, because no later literal is
		// tried.
		if (line == -1) {
			return;
		}

		String finding = "String literal in Matlab function block (first in line " + (line + 1) + ")";
		buildFinding(finding, scriptLocation).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
	}

}
