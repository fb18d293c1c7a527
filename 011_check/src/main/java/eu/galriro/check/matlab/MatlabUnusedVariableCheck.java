package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Finds variables and parameters that are not used within the method / declared in the file.
 * This is a def-use analysis without a control flow sensitive check (whether an access of the
 * variable may come after the writes).
 */
@Check(id = "cqse-matlab-unused-vars", languages = { ELanguage.MATLAB }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MatlabUnusedVariableCheck extends MatlabDefUseCheckBase {

	@Override
	protected List<IToken> parseReads(List<IToken> tokens) {
		// Unlike the base, calls like `a(1)` also count as reads here, because indexing a variable
		// uses the same syntax as calling a function.
		List<TokenPatternMatch> matches = new TokenPattern()
				.notPrecededBy(NON_READ_PREDECESSOR_TOKENS)
				.sequence(ETokenType.IDENTIFIER).group(0)
				.findAll(tokens);
		return TokenPatternMatch.getAllTokens(matches, 0);
	}

	@Override
	protected void createFindings() {
		// Reports each declared but unused variable in the scope being closed, at its declaring
		// token.
		for (IToken token : scopeStack.getLast().getDeclaredButUnusedVariables()) {
			buildFinding("Unused variable or parameter: " + token.getText(), buildLocation().forToken(token))
					.createAndStore();
		}
	}

	@Override
	protected boolean ignoreLoopOperator() {
		// Loop variables are never reported, since this check does not distinguish loop counters
		// that are unread by design.
		return true;
	}

}
