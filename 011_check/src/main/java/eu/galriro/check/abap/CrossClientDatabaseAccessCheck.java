/*
 * Reports each `CLIENT SPECIFIED` pair in the filtered, preprocessed token stream, marking the
 * span from `CLIENT` to `SPECIFIED`.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Check for 'cross-client database access' i.e., usages of `CLIENT SPECIFIED`.
 */
@Check(id = "cqse-cross-client-database-access", languages = ELanguage.ABAP)
public class CrossClientDatabaseAccessCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Only keyword tokens are kept, so non-keyword tokens between the two words do not break
		// the sequence. The indices below refer to this reduced list.
		List<IToken> keywordTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED).stream()
				.filter(token -> token.getType().isKeyword()).collect(Collectors.toList());

		// Each index is the `CLIENT` token of a match, so `i + 1` is its `SPECIFIED` token.
		for (int i : TokenStreamUtils.firstTokenOfTypeSequences(keywordTokens, 0, ETokenType.CLIENT,
				ETokenType.SPECIFIED)) {
			buildFinding("Cross-client database access (usage of `CLIENT SPECIFIED`)",
					buildLocation().betweenTokens(keywordTokens.get(i), keywordTokens.get(i + 1))).createAndStore();
		}
	}
}
