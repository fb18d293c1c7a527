/*
 * Scans short snippets in Java, C++, ABAP and Matlab through ScannerUtils.getTokens and checks
 * each token's type in order, then selected texts, offsets, line numbers, and the language and
 * origin id carried by the tokens. The assertTypes helper compares the full type list, so an
 * extra, missing or reordered token fails as well as a wrong type. Line numbers are 0-based and
 * end offsets inclusive throughout, and a language with no scanner must raise
 * IllegalArgumentException.
 */
package eu.galriro.check.framework.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the tokens that {@link ScannerUtils#getTokens(String, ELanguage, String)} produces. */
class ScannerUtilsTest {

	/** Java: keywords, literals, comments, offsets (end offset inclusive) and 0-based lines. */
	@Test
	void testJava() {
		List<IToken> tokens = ScannerUtils.getTokens("/** d */\nint x = 0x1F; // c\nX.class", ELanguage.JAVA, "A.java");
		assertTypes(tokens, ETokenType.DOCUMENTATION_COMMENT, ETokenType.INT, ETokenType.IDENTIFIER, ETokenType.EQ,
				ETokenType.INTEGER_LITERAL, ETokenType.SEMICOLON, ETokenType.END_OF_LINE_COMMENT,
				ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.CLASS_LITERAL);
		IToken literal = tokens.get(4);
		assertEquals("0x1F", literal.getText());
		assertEquals(17, literal.getOffset());
		assertEquals(20, literal.getEndOffset());
		assertEquals(1, literal.getLineNumber());
		assertEquals("// c", tokens.get(6).getText());
		// Token 9 is the class literal on the third source line, which is index 2 with 0-based
		// numbering.
		assertEquals(2, tokens.get(9).getLineNumber());
		assertEquals(ELanguage.JAVA, literal.getLanguage());
		assertEquals("A.java", literal.getOriginId());
	}

	/** C++: preprocessor directives, scope operator, character literal and block comment. */
	@Test
	void testCpp() {
		List<IToken> tokens = ScannerUtils.getTokens("#include <a.h>\n#pragma once\nstd::f('c'); /* b */",
				ELanguage.CPP, "a.cpp");
		assertTypes(tokens, ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE, ETokenType.IDENTIFIER,
				ETokenType.SCOPE, ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL,
				ETokenType.RPAREN, ETokenType.SEMICOLON, ETokenType.TRADITIONAL_COMMENT);
		// The whole include directive, target included, is a single token.
		assertEquals("#include <a.h>", tokens.get(0).getText());
		assertEquals(2, tokens.get(9).getLineNumber());
		// The block comment counts as a comment through its type's token class.
		assertEquals(ETokenType.ETokenClass.COMMENT, tokens.get(9).getType().getTokenClass());
	}

	/** ABAP: comment at line start, quote comments, hyphenated keywords, case-insensitive keywords. */
	@Test
	void testAbap() {
		List<IToken> tokens = ScannerUtils.getTokens("* c\nclass-data lv TYPE i. \" e\nlo->m( ).", ELanguage.ABAP,
				"z.abap");
		assertTypes(tokens, ETokenType.TRADITIONAL_COMMENT, ETokenType.CLASS_DATA, ETokenType.IDENTIFIER,
				ETokenType.TYPE, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.END_OF_LINE_COMMENT,
				ETokenType.IDENTIFIER, ETokenType.ARROW, ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.RPAREN,
				ETokenType.DOT);
		// "* c" and its newline take offsets 0-3, so the hyphenated keyword class-data starts at 4
		// and is one token.
		assertEquals(4, tokens.get(1).getOffset());
		assertEquals(2, tokens.get(7).getLineNumber());
	}

	/** Matlab: percent comments, line ends, transpose and strings. */
	@Test
	void testMatlab() {
		List<IToken> tokens = ScannerUtils.getTokens("x = y'; % c\nz = 'a';", ELanguage.MATLAB, "f.m");
		// The same quote is TRANSPOSE after an identifier but opens a STRING_LITERAL after "=",
		// and the line end becomes an EOL token placed after the comment.
		assertTypes(tokens, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER, ETokenType.TRANSPOSE,
				ETokenType.SEMICOLON, ETokenType.END_OF_LINE_COMMENT, ETokenType.EOL, ETokenType.IDENTIFIER,
				ETokenType.EQ, ETokenType.STRING_LITERAL, ETokenType.SEMICOLON);
		assertEquals("% c", tokens.get(5).getText());
		assertEquals(1, tokens.get(9).getLineNumber());
	}

	/** Languages without scanner are rejected. */
	@Test
	void testUnsupportedLanguage() {
		assertThrows(IllegalArgumentException.class, () -> ScannerUtils.getTokens("x", ELanguage.ADA, "x.adb"));
	}

	/** Asserts the types of the tokens. */
	private static void assertTypes(List<IToken> tokens, ETokenType... expected) {
		// Comparing whole lists makes the token count part of the check.
		assertEquals(List.of(expected), tokens.stream().map(IToken::getType).toList());
	}
}
