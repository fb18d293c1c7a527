package eu.galriro.check.framework.scanner.highlighting;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * The syntax highlighting style of the tokens of a language: a color and style bits per token (bit 1 bold, bit 2
 * italic), chosen by the class of the token. Keywords used as member names (after a dot) and annotation names are
 * styled apart from their class.
 */
public class SourceCodeStyle {

	/** Style bit for bold text. */
	public static final int BOLD = 1;

	/** Style bit for italic text. */
	public static final int ITALIC = 2;

	/** Color of keywords. */
	private static final Color KEYWORD_COLOR = new Color(127, 0, 85);

	/** Color of literals. */
	private static final Color LITERAL_COLOR = new Color(42, 0, 255);

	/** Color of comments. */
	private static final Color COMMENT_COLOR = new Color(63, 127, 95);

	/** Color of preprocessor directives and other special tokens. */
	private static final Color SPECIAL_COLOR = new Color(100, 100, 100);

	/** Color of erroneous tokens. */
	private static final Color ERROR_COLOR = Color.RED;

	/** The styles created so far, per language. */
	private static final Map<ELanguage, SourceCodeStyle> STYLES = new EnumMap<>(ELanguage.class);

	/** The language of the styled tokens. */
	private final ELanguage language;

	/** Constructor. */
	private SourceCodeStyle(ELanguage language) {
		this.language = language;
	}

	/** Returns the style of the given language. */
	public static synchronized SourceCodeStyle get(ELanguage language) {
		return STYLES.computeIfAbsent(language, SourceCodeStyle::new);
	}

	/** Returns the plain style (no style bits) in the given color. */
	public static ImmutablePair<Color, Integer> style(Color color) {
		return style(color, 0);
	}

	/** Returns the style of the given color and style bits. */
	public static ImmutablePair<Color, Integer> style(Color color, int styleBits) {
		return new ImmutablePair<>(color, styleBits);
	}

	/** Returns the language of the styled tokens. */
	public ELanguage getLanguage() {
		return language;
	}

	/**
	 * Returns the color and style bits of the token. The previous token (null at the start) tells keywords used as
	 * member names after a dot (plain) and annotation names after an "@" (special color); the next token (null at
	 * the end) is part of the signature for rules looking ahead and is not needed by the current ones.
	 */
	public ImmutablePair<Color, Integer> getStyle(IToken token, @Nullable IToken previousToken,
			@Nullable IToken nextToken) {
		ETokenClass tokenClass = token.getType().getTokenClass();
		boolean afterDot = previousToken != null && previousToken.getType() == ETokenType.DOT;
		boolean afterAt = previousToken != null && previousToken.getType() == ETokenType.AT_OPERATOR;
		return switch (tokenClass) {
		case KEYWORD -> afterDot ? style(Color.BLACK) : style(KEYWORD_COLOR, BOLD);
		case IDENTIFIER -> afterAt ? style(SPECIAL_COLOR) : style(Color.BLACK);
		case LITERAL -> style(LITERAL_COLOR);
		case COMMENT -> style(COMMENT_COLOR, ITALIC);
		case SPECIAL -> style(SPECIAL_COLOR);
		case ERROR -> style(ERROR_COLOR);
		default -> style(Color.BLACK);
		};
	}
}
