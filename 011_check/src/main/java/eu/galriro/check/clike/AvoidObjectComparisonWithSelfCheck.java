/*
 * Finds equality calls whose receiver and argument may be the same object. It does this by
 * returning the token index where each equality call starts and the offset from that index to the
 * compared operand. Java and C# match `.name(identifier)` calls; Objective-C matches
 * `name:identifier` pairs.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "cqse-avoid-object-comparison-with-self", languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidObjectComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {
	// Objective-C candidates are dropped when the token four places before them starts with this
	// text.
	private static final String XCT_ASSERT_STATEMENT_PREFIX = "XCTAssert";

	/**
	 * Get a list of all indices where a comparison with an equality method call
	 * (.equals() or isEqual) starts.
	 */
	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		List<Integer> candidates;
		String equals;
		if (context.getLanguage().isObjectiveCOrObjectiveCpp()) {
			candidates = getCandidatesForObjectiveC(tokens);
			equals = "isEqual";
		} else {
			// Each match index points at the DOT, so for `a . equals ( b )` the candidate is 1.
			candidates = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, new ETokenType[] { ETokenType.DOT,
					ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN });
			equals = "equals";
		}
		return CollectionUtils.filter(candidates, index -> {
			if (!context.getLanguage().isObjectiveCOrObjectiveCpp()) {
				// Steps from the DOT to the method name, for example from 1 to 2 ("equals").
				index = index + 1;
			}
			// Case-insensitive matching also accepts C#'s `Equals`.
			return tokens.get(index).getText().equalsIgnoreCase(equals);
		});
	}

	/**
	 * For Objective-C look for "identifier:identifier" sequences that are not part
	 * of an XCTAssert statement.
	 */
	private static List<Integer> getCandidatesForObjectiveC(List<IToken> tokens) {
		// Indices point at the method name itself, so no shift is needed. Matches with fewer than
		// four tokens before them are always kept.
		return TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0,
						new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.IDENTIFIER })
				.stream()
				.filter(index -> index - 4 < 0
						|| !tokens.get(index - 4).getText().startsWith(XCT_ASSERT_STATEMENT_PREFIX))
				.collect(Collectors.toList());
	}

	/**
	 * Get the index of the second operand, which is the comparison target.
	 */
	@Override
	protected int getSecondOperandIndex(int index) {
		if (context.getLanguage().isObjectiveCOrObjectiveCpp()) {
			// Skips the COLON. For `isEqual : b` at index 5, the operand is at 7.
			return index + 2;
		}
		// Skips name and LPAREN from the DOT. For DOT at 1, the operand `b` is at 4.
		return index + 3;
	}
}
