/*
 * Scanned C and C++ tokens are fed to a CPreprocessor built on a ParsedMacroProvider, and the code
 * text that is left is compared with the expected result. codeText drops tokens of the SPECIAL
 * class, so directives do not appear in that comparison. The tests cover function-like macro
 * expansion, selection of an #ifdef branch and include resolution. The include test overrides
 * resolveIncludedTokens to serve an in-memory header. It computes replacements and applies them
 * with CPreprocessingUtils instead of calling preprocess.
 */
package eu.galriro.check.framework.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the {@link CPreprocessor}. */
class CPreprocessorTest {

	/** Returns the texts of the given tokens without directives, separated by spaces. */
	private static String codeText(List<IToken> tokens) {
		// Tokens are joined with single spaces, so expected strings spell each token separately,
		// e.g. "( ( b + 1 )".
		return tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenType.ETokenClass.SPECIAL)
				.map(IToken::getText).collect(Collectors.joining(" "));
	}

	/** Tests that a function-like macro call is replaced by its expansion. */
	@Test
	void expandsFunctionLikeMacro() {
		List<IToken> tokens = ScannerUtils.getTokens("#define SQUARE(x) ((x) * (x))\nint a = SQUARE(b + 1);",
				ELanguage.CPP, "main.cpp");
		List<IToken> result = new CPreprocessor(new ParsedMacroProvider(), true, true).preprocess("main.cpp", tokens);
		// SQUARE(b + 1) puts `b + 1` for both x in ((x) * (x)), giving `( ( b + 1 ) * ( b + 1 )
		// )`; the #define line is a directive and is left out of the text.
		assertEquals("int a = ( ( b + 1 ) * ( b + 1 ) ) ;", codeText(result));
		IToken expanded = result.get(4);
		assertTrue(CPreprocessor.IS_MACRO_TOKEN.test(expanded));
		// Token 4 of the result is an expanded token: IS_MACRO_TOKEN flags it, and it carries the
		// offset of input token 4, the position in the source text.
		assertEquals(tokens.get(4).getOffset(), expanded.getOffset());
	}

	/** Tests that the code of an inactive #ifdef branch is dropped. */
	@Test
	void dropsInactiveIfdefBranch() {
		List<IToken> tokens = ScannerUtils.getTokens("#ifdef FOO\nint dropped;\n#else\nint kept;\n#endif\n",
				ELanguage.C, "main.c");
		List<IToken> result = new CPreprocessor(new ParsedMacroProvider(), true, true).preprocess("main.c", tokens);
		// FOO is defined nowhere in this code, so the #ifdef branch is dropped and only the #else
		// branch stays.
		assertEquals("int kept ;", codeText(result));
	}

	/** Tests that an include is resolved and the macros of the included file are used. */
	@Test
	void resolvesInclude() {
		List<IToken> header = ScannerUtils.getTokens("#define VALUE 42\n", ELanguage.C, "inc.h");
		// The anonymous subclass answers only the path inc.h, with the header tokens, and
		// IncludedTokens.empty() for any other include.
		CPreprocessor preprocessor = new CPreprocessor(new ParsedMacroProvider(), true, true) {
			@Override
			protected IncludedTokens resolveIncludedTokens(String uniformPathOfIncludingFile,
					IncludeDirective includeDirective) {
				if (includeDirective.getIncludedFilePath().equals("inc.h")) {
					return new IncludedTokens("inc.h", header, true);
				}
				return IncludedTokens.empty();
			}
		};
		List<IToken> tokens = ScannerUtils.getTokens("#include \"inc.h\"\nint v = VALUE;", ELanguage.C, "main.c");
		// This method returns the replacements rather than a token list, so the test can inspect
		// them before applying them.
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForCompilationUnit("main.c",
				tokens);
		// The first replacement comes from the #include directive and records the uniform path of
		// the included file.
		PreprocessorIncludeTokenReplacement include = (PreprocessorIncludeTokenReplacement) replacements.get(0);
		assertEquals("inc.h", include.uniformPathOfIncludedFile);
		// The result `int v = 42 ;` shows that VALUE was taken from the header's #define, which
		// reached the preprocessor only through the include.
		assertEquals("int v = 42 ;", codeText(
				CPreprocessingUtils.applyReplacements(replacements, tokens)));
	}
}
