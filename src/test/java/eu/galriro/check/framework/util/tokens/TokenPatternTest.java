package eu.galriro.check.framework.util.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the matching rules of {@link TokenPattern}: backtracking, groups, skips and searches. */
class TokenPatternTest {

	/** Returns the Java tokens of the code. */
	private static List<IToken> tokens(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA, "A.java");
	}

	/**
	 * Groups get one element per match with tokens (none for an optional part that matched nothing);
	 * groups inside nested patterns are kept; repetitions backtrack so that later parts can match.
	 */
	@Test
	void testGroupsAndBacktracking() {
		TokenPattern pattern = new TokenPattern().optional(ETokenType.NOT).group(1)
				.sequence(ETokenType.IDENTIFIER).group(0)
				.repeated(new TokenPattern().sequence(ETokenType.DOT).sequence(ETokenType.IDENTIFIER).group(2))
				.sequence(ETokenType.DOT, ETokenType.IDENTIFIER).group(3);
		TokenPatternMatch match = pattern.matchFully(tokens("a.b.c.d"));
		assertNotNull(match);
		assertFalse(match.hasGroup(1));
		assertEquals("a", match.groupString(0));
		assertEquals(List.of("b", "c"), match.groupTexts(2));
		assertEquals(".d", match.getMatchGroup(3).getFirst().concatTokenTexts());
		assertEquals(List.of(5, 6), match.groupIndices(3));
		assertNull(pattern.matchFully(tokens("a.b.c.")));
	}

	/** skipTo consumes its target, skipNested skips balanced blocks, look-arounds consume nothing. */
	@Test
	void testSkipsAndLookArounds() {
		TokenPattern call = new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).sequence(ETokenType.SEMICOLON);
		assertEquals("f", call.findFirstMatch(tokens("x = f(g(1), 2);")).groupString(0));
		TokenPattern skip = new TokenPattern().beginningOfStream().skipTo(ETokenType.EQ).skipUntil(ETokenType.INTEGER_LITERAL)
				.endOfStream();
		assertFalse(skip.matchesAnywhere(tokens("a = b")));
		TokenPattern notDereferenced = new TokenPattern().notPrecededBy(ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
				.group(0).notFollowedBy(ETokenType.LPAREN);
		List<TokenPatternMatch> matches = notDereferenced.findAll(tokens("a.b(c)"));
		assertEquals(List.of("a", "c"), matches.stream().map(match -> match.groupString(0)).toList());
		assertTrue(new TokenPattern().sequence(TokenPattern.text("c")).regex("^[)]$").matchesAnywhere(tokens("a.b(c)")));
	}

	/** Non-overlapping search continues behind each match, the plain search at every position. */
	@Test
	void testSearches() {
		TokenPattern list = new TokenPattern().sequence(ETokenType.IDENTIFIER)
				.repeatedAtLeastOnce(ETokenType.COMMA, ETokenType.IDENTIFIER);
		List<IToken> tokens = tokens("a, b, c");
		assertEquals(2, list.findAll(tokens).size());
		assertEquals(1, list.findNonOverlappingMatches(tokens).size());
		TokenStream stream = new TokenStream(tokens, 2);
		assertNotNull(list.matchAtCurrentPosition(stream));
		assertEquals(5, stream.getPosition());
	}
}
