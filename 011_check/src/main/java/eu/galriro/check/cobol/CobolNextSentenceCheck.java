/*
 * Reports each NEXT SENTENCE statement. The inherited execute finds every adjacent NEXT, SENTENCE
 * token pair in the filtered tokens and calls the finding method once per pair.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for usages of the 'next sentence' statement.
 */
@Check(id = "cqse-cobol-next-sentence", languages = ELanguage.COBOL, parameters = {})
public class CobolNextSentenceCheck extends CobolAvoidDiscouragedStatementsCheckBase {

	/** Initializes the discouraged statements */
	public CobolNextSentenceCheck() {
		// The single two-token sequence must appear contiguously; NEXT followed by another token
		// is not reported.
		super(Collections.singletonList(new ETokenType[] { ETokenType.NEXT, ETokenType.SENTENCE }));
	}

	@Override
	protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
		// The text is fixed, and the location runs from the NEXT token to the SENTENCE token.
		buildFinding("Discouraged NEXT SENTENCE statement",
				buildLocation().betweenTokens(statementTokens.get(0), CollectionUtils.getLast(statementTokens)))
						.createAndStore();
	}
}
