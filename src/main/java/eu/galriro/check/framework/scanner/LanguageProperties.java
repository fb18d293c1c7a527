package eu.galriro.check.framework.scanner;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.solmerio.lib.commons.collections.ILookahead;

/**
 * Properties of a language that do not depend on a concrete text: whether it is C-like, how its
 * statements end and how its comments are written.
 */
public class LanguageProperties {

	/** Languages with a C-like syntax (braces for blocks, semicolons ending statements). */
	private static final Set<ELanguage> C_LIKE_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OPEN_CL, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.JAVA,
			ELanguage.CS, ELanguage.JAVASCRIPT, ELanguage.GROOVY, ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.GO,
			ELanguage.PHP, ELanguage.RUST, ELanguage.DART, ELanguage.XTEND, ELanguage.GOSU);

	/** Languages whose statements end at line ends (or semicolons). */
	private static final Set<ELanguage> LINE_BASED_LANGUAGES = EnumSet.of(ELanguage.PYTHON, ELanguage.MATLAB,
			ELanguage.KOTLIN, ELanguage.SWIFT, ELanguage.GO);

	/** Comment markers by which comment texts may start, longest first. */
	private static final String[] COMMENT_STARTS = { "/**", "///", "/*", "//", "\"!", "%{", "--", "\"", "#", "%",
			"*" };

	/** Comment markers by which comment texts may end. */
	private static final String[] COMMENT_ENDS = { "*/", "%}" };

	/** The properties of each language, created on first use. */
	private static final Map<ELanguage, LanguageProperties> PROPERTIES = new EnumMap<>(ELanguage.class);

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	private LanguageProperties(ELanguage language) {
		this.language = language;
	}

	/** Returns the properties of the given language. */
	public static synchronized LanguageProperties of(ELanguage language) {
		return PROPERTIES.computeIfAbsent(language, LanguageProperties::new);
	}

	/** Returns whether the language has a C-like syntax. */
	public boolean isCLike() {
		return C_LIKE_LANGUAGES.contains(language);
	}

	/**
	 * Returns the oracle for the ends of statements: semicolons and braces in C-like languages,
	 * line ends and semicolons in line-based languages, dots in ABAP, semicolons otherwise.
	 */
	public IStatementOracle getStatementOracle() {
		return new IStatementOracle() {
			@Override
			public <E extends Exception> boolean isEndOfStatementToken(ETokenType tokenType,
					ILookahead<IToken, E> lookahead) throws E {
				return isEndOfStatement(tokenType);
			}
		};
	}

	/** Returns whether a token of the given type ends a statement in the language. */
	private boolean isEndOfStatement(ETokenType tokenType) {
		if (language == ELanguage.ABAP) {
			return tokenType == ETokenType.DOT;
		}
		if (LINE_BASED_LANGUAGES.contains(language)) {
			return tokenType == ETokenType.EOL || tokenType == ETokenType.SEMICOLON
					|| language != ELanguage.PYTHON && language != ELanguage.MATLAB
							&& (tokenType == ETokenType.LBRACE || tokenType == ETokenType.RBRACE);
		}
		if (isCLike()) {
			return tokenType == ETokenType.SEMICOLON || tokenType == ETokenType.LBRACE
					|| tokenType == ETokenType.RBRACE;
		}
		return tokenType == ETokenType.SEMICOLON;
	}

	/**
	 * Returns the content of the given comment text without the comment markers of the language
	 * (e.g. "//", "/*" and "*&#47;", "#", "%", the ABAP quote).
	 */
	public String getCommentContent(String commentText) {
		String content = commentText;
		for (String start : COMMENT_STARTS) {
			if (content.startsWith(start)) {
				content = content.substring(start.length());
				break;
			}
		}
		for (String end : COMMENT_ENDS) {
			content = Strings.CS.removeEnd(content, end);
		}
		return content;
	}
}
