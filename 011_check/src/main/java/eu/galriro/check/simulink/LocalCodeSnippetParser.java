package eu.galriro.check.simulink;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A class for parsing local code snippets. It supports similar languages to
 * {@link ShallowParserFactory} and stores its state.
 * <p>
 * IMPORTANT: The stored state may make {@link LocalCodeSnippetParser} not
 * thread-safe!
 */
public class LocalCodeSnippetParser {

	/** The parser created from the language. May stay null. */
	private IShallowParser parser = null;

	/** The language used for parsing. */
	private final ELanguage language;

	/** Creates a parser for the given language. */
	public LocalCodeSnippetParser(ELanguage language) {
		this.language = language;
		// An unsupported language fails here at construction, so the lazy parser creation later is
		// expected to succeed.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			CCSMAssert.fail("Can not create parser for language " + language);
		}
	}

	/** Parses a textual representation of top-level code into entities. */
	public List<ShallowEntity> parseTopLevel(String topLevelCode, String uniformPath) {
		// If parser creation throws, getParserLazy returns null and this call fails with a
		// NullPointerException.
		return getParserLazy().parseTopLevel(ScannerUtils.getTokens(topLevelCode, language, uniformPath));
	}

	/** Provides access to the parser. */
	private IShallowParser getParserLazy() {
		// The parser is created on first use and then reused, which is the stored state that makes
		// this class not thread safe.
		if (parser == null) {
			try {
				parser = ShallowParserFactory.createParser(language);
			} catch (ShallowParserException e) {
				// not expected, as the constructor checks that the language is supported
				return null;
			}
		}
		// Parser state is kept between calls, so concurrent use of one instance is not supported.
		return parser;
	}
}
