/*
 * Reports calls of the function modules RFC_REMOTE_EXEC and RFC_REMOTE_PIPE. The base class only
 * hands over CALL statements whose second header token is FUNCTION, and processCallStatement reads
 * the function name from the third.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "cqse-call-rfc-remote-function", languages = { ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CallRfcRemoteFunction extends CallStatementCheckBase {

	private static final Set<String> SUSPICIOUS_FUNCTIONS = CollectionUtils.asHashSet("RFC_REMOTE_EXEC", "RFC_REMOTE_PIPE");

	@Override
	protected void processCallStatement() throws CheckException {
		// The header needs CALL, FUNCTION and a name token. A shorter header has nothing to look
		// up.
		if (getCallStatmentTokens().size() < 3) {
			return;
		}

		// In `CALL FUNCTION 'RFC_REMOTE_EXEC'` index 2 is the quoted literal, and its text without
		// quotes is looked up. The set lookup is exact and case-sensitive.
		String function = CheckUtils.getUnquotedTextForCharacterLiteral(getCallStatmentTokens().get(2));

		if (SUSPICIOUS_FUNCTIONS.contains(function)) {
			buildFinding("Call of function " + function, buildLocation().forEntity(getCallStatement())).createAndStore();
		}
	}

	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		return typeOfsecondToken == ETokenType.FUNCTION;
	}

}
