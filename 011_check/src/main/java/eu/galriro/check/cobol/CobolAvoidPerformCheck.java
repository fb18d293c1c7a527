/*
 * Reports every PERFORM … THROUGH/THRU … range statement in COBOL code. The inherited execute
 * scans the filtered token list for each given token-type sequence in turn. After each hit it
 * resumes one token past that hit's start, and it hands each hit's tokens to
 * createDiscouragedStatementFinding.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for usages of the 'perform x through y' statement.
 */
@Check(id = "cqse-cobol-avoid-perform", languages = ELanguage.COBOL, parameters = {})
public class CobolAvoidPerformCheck extends CobolAvoidDiscouragedStatementsCheckBase {

	/**
	 * Initializes the discouraged statements.
	 */
	public CobolAvoidPerformCheck() {
		// Both spellings need their own sequence because each token type is matched exactly. A
		// plain "PERFORM A" has no THRU/THROUGH token, so it is not reported.
		super(Arrays.asList(
				new ETokenType[] {ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.THROUGH, ETokenType.IDENTIFIER},
				new ETokenType[] {ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.THRU, ETokenType.IDENTIFIER}));
	}

	@Override
	protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
		// The message joins the token texts with spaces, giving for example "Discouraged statement
		// PERFORM A THRU B". The location spans the first to the last of the four tokens.
		buildFinding("Discouraged statement " + TokenStreamTextUtils.concatTokenTexts(statementTokens, " "),
				buildLocation().betweenTokens(statementTokens.get(0), CollectionUtils.getLast(statementTokens)))
						.createAndStore();
	}
}
