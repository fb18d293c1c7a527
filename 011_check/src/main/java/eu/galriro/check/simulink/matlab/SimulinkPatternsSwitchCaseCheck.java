/*
 * Reports, per MATLAB script, the function parameters that appear directly as the argument of a
 * case label. execute gathers scripts from the MATLAB Function blocks and the Stateflow MATLAB
 * function states of the model and passes each script, with its location, to
 * reportNonConstantCaseArgument. That method parses the script into shallow entities, gets each
 * function's parameter names from extractParameterNames, and compares the token right after each
 * case keyword with them. All matches in one script go into a single finding, so each script
 * yields at most one finding.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Check that function parameters are not used as case argument. */
@Check(id = "cqse.maab.na_0022", languages = { ELanguage.SIMULINK })
public class SimulinkPatternsSwitchCaseCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Consider defining a constant for the input variable.");

	// One parser instance is reused for every script of the run, from both blocks and Stateflow
	// states.
	private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

	@Override
	public void execute() throws CheckException {
		// Without a model for the current file there is nothing to scan, so the check ends with no
		// findings.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
			// A block can carry several scripts, and each is checked on its own under the same
			// block location, so one block may get several findings.
			for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
				reportNonConstantCaseArgument(script, context.buildLocation().forSimulinkBlock(block));
			}
		}

		for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
			String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
			reportNonConstantCaseArgument(script,
					context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
		}
	}

	private void reportNonConstantCaseArgument(String script, QualifiedNameLocation findingLocation) {
		List<ShallowEntity> entities = this.matlabParser.parseTopLevel(script, context.getUniformPath());

		List<ShallowEntity> functions = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);

		// Matches from all functions of the script collect here, and duplicates are kept, so a
		// parameter used in two case labels appears twice in the message.
		List<String> cases = new ArrayList<>();
		for (ShallowEntity function : functions) {
			Set<String> functionParameterNames = extractParameterNames(function);

			// The search starts from the function entity itself, so case entities nested inside
			// its statements are examined too.
			for (ShallowEntity caseEntity : ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(
					Collections.singletonList(function), entity -> entity.getSubtype().equals("case"))) {
				List<IToken> tokens = caseEntity.includedTokens();
				// The check for at least two tokens guards the tokens.get(1) call below.
				if (!TokenStreamUtils.startsWith(tokens, ETokenType.CASE) || tokens.size() < 2) {
					// the entity does not start with the case keyword or has no argument
					continue;
				}

				// Only the single token after case is inspected: for "case x" it is x, but for
				// "case {x, y}" it is the brace, which is not an identifier and is skipped.
				IToken argumentToken = tokens.get(1);

				if (argumentToken.getType() == ETokenType.IDENTIFIER
						&& functionParameterNames.contains(argumentToken.getText())) {
					cases.add(argumentToken.getText());
				}
			}
		}

		if (cases.isEmpty()) {
			return;
		}

		// For example, parameters a and b both used as case arguments give a message ending in "a,
		// b".
		String caseNames = String.join(", ", cases);
		buildFinding("Function parameter is used as case argument: " + caseNames, findingLocation)
				.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
	}

	/** Returns all parameter names as they appear in the method signature. */
	private static Set<String> extractParameterNames(ShallowEntity function) {
		UnmodifiableList<IToken> includedTokens = function.includedTokens();

		// A signature without parentheses, such as "function f", has no parameters, so the empty
		// set is returned and no case in that function can match.
		int parametersStart = TokenStreamUtils.firstTokenMatching(includedTokens, ETokenType.LPAREN);

		if (parametersStart < 0) {
			return Collections.emptySet();
		}

		// The search for the closing parenthesis starts at the opening one, so only the first
		// parenthesized list of the signature is taken.
		int parametersEnd = TokenStreamUtils.firstTokenMatching(includedTokens, parametersStart, ETokenType.RPAREN);

		// subList gives a view instead of copy
		List<IToken> parameterList = includedTokens.subList(parametersStart + 1, parametersEnd);
		// Each comma-separated section becomes one name by joining its token texts; for (x, y) the
		// set is {"x", "y"}.
		List<List<IToken>> parameterListSections = TokenStreamUtils.split(parameterList, ETokenType.ARRAY_SEPARATOR);
		Set<String> parameterNames = new HashSet<>();
		for (List<IToken> parameterListSection : parameterListSections) {
			String parameterName = TokenStreamTextUtils.concatTokenTexts(parameterListSection);
			parameterNames.add(parameterName);
		}
		return parameterNames;
	}

}
