package eu.galriro.check.framework.preprocessor.rust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the {@link RustPreprocessor}. */
class RustPreprocessorTest {

	/** The configuration of a Unix target with the feature "std". */
	private static final RustPreprocessorConfig CONFIG = RustPreprocessorConfig.builder().withFlag("unix")
			.withKeyValue("feature", "std").build();

	/** Returns the texts of the preprocessed tokens of the given code, separated by spaces. */
	private static String preprocess(String code) {
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.RUST, "src/lib.rs");
		return new RustPreprocessor(CONFIG).preprocess("src/lib.rs", tokens).stream().map(IToken::getText)
				.collect(Collectors.joining(" "));
	}

	/** Tests that an item whose cfg predicate is false is dropped with its attributes, an active one kept. */
	@Test
	void dropsItemsWithFalseCfg() {
		assertEquals("# [ cfg ( all ( unix , not ( feature = \"alloc\" ) ) ) ] fn active ( ) { }", preprocess("""
				#[cfg(all(unix, not(feature = "alloc")))]
				fn active() {}
				#[cfg(any(windows, feature = "alloc"))]
				#[inline]
				fn inactive() {}
				"""));
	}

	/** Tests that a macro_rules! call is expanded with repetitions, leaving the definition in place. */
	@Test
	void expandsMacroRulesCall() {
		String result = preprocess("""
				macro_rules! sum {
				    ($first:expr $(, $rest:expr)*) => { $first $(+ $rest)* };
				}
				fn main() { let total = sum!(1, f(2, 3), 4); }
				""");
		assertEquals("fn main ( ) { let total = 1 + f ( 2 , 3 ) + 4 ; }",
				result.substring(result.indexOf("fn main")));
	}
}
