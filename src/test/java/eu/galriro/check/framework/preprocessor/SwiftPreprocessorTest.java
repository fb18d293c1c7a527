package eu.galriro.check.framework.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.preprocessor.swift.SwiftCompilerControlConfig;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the {@link SwiftPreprocessor}. */
class SwiftPreprocessorTest {

	/** The code with a conditional compilation block depending on the operating system. */
	private static final String[] CODE = { "#if os(macOS)", "let a = 1", "#elseif os(iOS) && DEBUG", "let b = 2",
			"#else", "let c = 3", "#endif", "let d = 4" };

	/**
	 * Returns the tokens of the given lines: a line starting with '#' is one directive token, other
	 * lines have one identifier token per word.
	 */
	private static List<IToken> tokens(String... lines) {
		List<IToken> tokens = new ArrayList<>();
		int offset = 0;
		for (int line = 0; line < lines.length; line++) {
			if (lines[line].startsWith("#")) {
				tokens.add(new Token(ETokenType.PREPROCESSOR_DIRECTIVE, offset, line, lines[line], "main.swift",
						ELanguage.SWIFT));
			} else {
				int wordOffset = offset;
				for (String word : lines[line].split(" ")) {
					tokens.add(new Token(ETokenType.IDENTIFIER, wordOffset, line, word, "main.swift", ELanguage.SWIFT));
					wordOffset += word.length() + 1;
				}
			}
			offset += lines[line].length() + 1;
		}
		return tokens;
	}

	/** Returns the texts of the given tokens without directives, separated by spaces. */
	private static String codeText(List<IToken> tokens) {
		return tokens.stream().filter(token -> token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE)
				.map(IToken::getText).collect(Collectors.joining(" "));
	}

	/** Tests that the branch whose os() condition holds for the configuration is kept and the others dropped. */
	@Test
	void keepsBranchOfConfiguredOperatingSystem() {
		SwiftPreprocessor iosPreprocessor = new SwiftPreprocessor(
				SwiftCompilerControlConfig.fromStringOptions("os := iOS", "VERBOSE,DEBUG"));
		assertEquals("let b = 2 let d = 4", codeText(iosPreprocessor.preprocess("main.swift", tokens(CODE))));

		SwiftPreprocessor macPreprocessor = new SwiftPreprocessor(
				SwiftCompilerControlConfig.fromStringOptions("os := macOS\nswift := 5.9", null));
		List<IToken> result = macPreprocessor.preprocess("main.swift", tokens(CODE));
		assertEquals("let a = 1 let d = 4", codeText(result));
		assertEquals(List.of("#if os(macOS)", "#elseif os(iOS) && DEBUG", "#else", "#endif"),
				result.stream().filter(token -> token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE)
						.map(IToken::getText).toList());
	}
}
