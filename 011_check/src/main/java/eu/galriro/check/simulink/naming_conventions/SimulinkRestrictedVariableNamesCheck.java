package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.simulink.ESimulinkReservedNameType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Reports variables, case identifiers and parameters in MATLAB function blocks whose names collide
 * with reserved names.
 */
@Check(id = "cqse.maab.na_0019", languages = { ELanguage.SIMULINK })
public class SimulinkRestrictedVariableNamesCheck extends CheckImplementationBase {

	/** {@link FindingPropertyList} used to show a recommended action. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Change the variable name so that "
					+ "it is not identical to a reserved keyword.");

	/** {@link CheckOption} for option whitelistedNames */
	@CheckOption(name = "Whitelisted variable names", description = "List of all variable names that"
			+ " are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// Only MATLAB function blocks carry scripts to scan; all other blocks are skipped.
			if (!StateflowUtils.isMatlabFunctionBlock(block)) {
				continue;
			}

			checkBlock(block);
		}
	}

	/** Checks the given MATLAB function block. */
	private void checkBlock(SimulinkBlock block) {
		for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
			List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());

			// An identifier directly followed by '=' counts as an assigned variable, e.g. "x = 1"
			// yields "x". A name assigned twice appears twice and can produce two findings.
			List<String> variableNames = TokenStreamUtils
					.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER, ETokenType.EQ).stream()
					.map(matchingIndex -> tokens.get(matchingIndex).getText()).collect(Collectors.toList());

			variableNames.addAll(extractVariableNamesAfterCaseStatements(tokens));
			variableNames.addAll(extractParameterNames(tokens));

			checkVariableNames(block, variableNames);
		}
	}

	/**
	 * Parses variable names that are used in case statements, even though they have
	 * no assignments.
	 */
	private static List<String> extractVariableNamesAfterCaseStatements(List<IToken> tokens) {
		List<String> variableNames = new ArrayList<>();
		// find every 'case' keyword
		int caseIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.CASE);
		// Each pass consumes one case line and resumes searching after its EOL, so the loop ends
		// once no further case keyword is found.
		while (caseIndex != -1) { // if found
			// get every following token till EOL
			int endOfCaseStatement = TokenStreamUtils.firstTokenMatching(tokens, caseIndex, ETokenType.EOL);
			// A case without a following EOL stops the scan, and identifiers on that last line are
			// not collected.
			if (endOfCaseStatement == -1) {
				return variableNames;
			}
			List<IToken> caseTokens = tokens.subList(caseIndex, endOfCaseStatement);
			// add only identifiers to the list of found variable names
			variableNames.addAll(caseTokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER)
					.map(IToken::getText).collect(Collectors.toList()));

			// check for any additional 'case' statements
			caseIndex = TokenStreamUtils.firstTokenMatching(tokens, endOfCaseStatement, ETokenType.CASE);
		}
		return variableNames;
	}

	/**
	 * Extracts all parameter names for a given matlab function block. Parameter
	 * names are always used in the function definition between
	 * {@link ETokenType#LPAREN} and {@link ETokenType#RPAREN}.
	 */
	private static List<String> extractParameterNames(List<IToken> tokens) {
		// Every identifier between the parentheses is treated as a parameter name, whichever
		// parentheses the helper selects.
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetween(tokens, ETokenType.LPAREN, ETokenType.RPAREN);
		return parameterTokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).map(IToken::getText)
				.collect(Collectors.toList());
	}

	/** Checks if a variable name is reserved */
	private void checkVariableNames(SimulinkBlock block, List<String> variableNames) {
		for (String variableName : variableNames) {
			// The whitelist is split and trimmed for every name, so " a, b " allows "a" and "b".
			// An empty option yields only "", which matches no real name.
			if (Arrays.stream(whitelistedNames.split(",")).map(String::trim).anyMatch(variableName::equals)) {
				continue;
			}
			ESimulinkReservedNameType nameType = SimulinkNameChecker.getNameType(variableName);
			// Any name type other than NON_RESERVED_NAME produces a finding that names the
			// conflicting category.
			if (ESimulinkReservedNameType.NON_RESERVED_NAME != nameType) {
				buildFinding("Name of variable " + MarkupUtils.formatAsSourceCode(variableName)
						+ " conflicts with " + nameType.getName(), buildLocation().forSimulinkBlock(block))
								.addFindingProperties(RECOMMENDED_ACTION).createAndStore();
			}
		}

	}
}
