package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for the C preprocessor and its results.
 */
public class CPreprocessingUtils {

	/** The languages preprocessed by the C preprocessor. */
	public static final EnumSet<ELanguage> C_PREPROCESSOR_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/** Constructor. */
	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Applies the given replacements to the given (unpreprocessed) tokens, i.e. replaces the token
	 * ranges of the replacements by their replacement tokens. Replacements are applied in the order
	 * of their start index; a replacement overlapping an earlier one is ignored. Returns a new,
	 * modifiable list.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> sorted = new ArrayList<>(replacements);
		sorted.sort(Comparator.comparingInt(replacement -> replacement.originalTokensStartIndex));
		List<IToken> result = new ArrayList<>(tokens.size());
		int position = 0;
		for (PreprocessorTokenReplacement replacement : sorted) {
			if (replacement.originalTokensStartIndex < position) {
				continue;
			}
			result.addAll(tokens.subList(position, replacement.originalTokensStartIndex));
			result.addAll(replacement.getReplacementTokens());
			position = replacement.originalTokensEndIndex;
		}
		if (position < tokens.size()) {
			result.addAll(tokens.subList(position, tokens.size()));
		}
		return result;
	}

	/**
	 * Returns the given macro definitions without the definitions of the given macro names (as if
	 * "#undef" was applied for each name after the definitions).
	 */
	public static List<MacroDefinition> applyUndefines(List<MacroDefinition> definitions, List<String> undefinedNames) {
		Set<String> undefined = new HashSet<>(undefinedNames);
		List<MacroDefinition> result = new ArrayList<>();
		for (MacroDefinition definition : definitions) {
			if (!undefined.contains(definition.macroName)) {
				result.add(definition);
			}
		}
		return result;
	}

	/**
	 * Returns the spaces needed to fill up the given string to the given length (empty if it is
	 * at least that long already).
	 */
	public static String getFillerSpaces(String string, int length) {
		return " ".repeat(Math.max(0, length - string.length()));
	}

	/**
	 * Maps the given shallow entities, parsed from preprocessed tokens, back to the given
	 * unpreprocessed tokens of the same file. Each returned entity covers the unpreprocessed tokens
	 * from the offset of its first to the offset of its last preprocessed token, so tokens of
	 * expanded macro calls show in their original form, and code dropped by the preprocessor (e.g.
	 * inactive conditional branches) is part of the entity enclosing it. Entities whose tokens all
	 * stem from other files (includes) are dropped.
	 */
	public static List<ShallowEntity> revertCPreprocessorTokensToUnpreprocessed(List<ShallowEntity> entities,
			List<IToken> unpreprocessedTokens) {
		List<ShallowEntity> result = new ArrayList<>();
		if (unpreprocessedTokens.isEmpty()) {
			return result;
		}
		String originId = unpreprocessedTokens.get(0).getOriginId();
		for (ShallowEntity entity : entities) {
			ShallowEntity reverted = RevertedShallowEntity.revert(entity, unpreprocessedTokens, originId, null);
			if (reverted != null) {
				result.add(reverted);
			}
		}
		return result;
	}

	/**
	 * Returns the given directive text with line continuations (backslash and line break) replaced
	 * by spaces, so that the text has the same length and offsets.
	 */
	/* package */ static String normalizeDirectiveText(String text) {
		char[] characters = text.toCharArray();
		for (int i = 0; i < characters.length - 1; i++) {
			if (characters[i] != '\\' || characters[i + 1] != '\n' && characters[i + 1] != '\r') {
				continue;
			}
			characters[i] = ' ';
			characters[i + 1] = ' ';
			if (text.startsWith("\r\n", i + 1)) {
				characters[i + 2] = ' ';
			}
		}
		return new String(characters);
	}

	/**
	 * Scans the content of the given directive token: the tokens after the '#', starting with the
	 * directive keyword (e.g. "define"). Comments and line continuations produce no tokens. The
	 * tokens have their positions in the file of the directive.
	 */
	/* package */ static List<IToken> scanDirectiveContent(IToken directive) {
		String text = directive.getText();
		int hashIndex = text.indexOf('#');
		StringBuilder content = new StringBuilder(normalizeDirectiveText(text));
		if (hashIndex >= 0) {
			content.setCharAt(hashIndex, ' ');
		}
		return scanText(text, content.toString(), directive.getLanguage(), directive.getOriginId(),
				directive.getOffset(), directive.getLineNumber());
	}

	/**
	 * Scans the given text (e.g. a macro definition without "#define") without comments and line
	 * continuations. Token offsets and line numbers are shifted by the given base offset and line.
	 */
	/* package */ static List<IToken> scanText(String text, ELanguage language, String originId, int baseOffset,
			int baseLine) {
		return scanText(text, normalizeDirectiveText(text), language, originId, baseOffset, baseLine);
	}

	/**
	 * Scans the given normalized text (of the same length as the original text) and returns its
	 * tokens (without comments) shifted by the given base offset and line, where line numbers are
	 * counted in the original text.
	 */
	private static List<IToken> scanText(String originalText, String normalizedText, ELanguage language,
			String originId, int baseOffset, int baseLine) {
		List<IToken> result = new ArrayList<>();
		int lineBreaksBefore = 0;
		int countedUpTo = 0;
		for (IToken token : ScannerUtils.getTokens(normalizedText, language, originId)) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT
					|| token.getType() == ETokenType.BACKSLASH) {
				continue;
			}
			for (; countedUpTo < token.getOffset(); countedUpTo++) {
				char character = originalText.charAt(countedUpTo);
				if (character == '\n' || character == '\r' && !originalText.startsWith("\r\n", countedUpTo)) {
					lineBreaksBefore++;
				}
			}
			result.add(token.newToken(token.getType(), baseOffset + token.getOffset(), baseLine + lineBreaksBefore,
					token.getText(), originId));
		}
		return result;
	}

	/**
	 * A copy of a shallow entity covering the unpreprocessed tokens that correspond to the
	 * preprocessed tokens of the original entity.
	 */
	private static final class RevertedShallowEntity extends ShallowEntity {

		/** Constructor. */
		private RevertedShallowEntity(ShallowEntity original, List<IToken> tokens, int startTokenIndex) {
			super(original.getType(), original.getSubtype(), original.getName(), tokens, startTokenIndex);
		}

		/**
		 * Returns the reverted copy of the given entity (with reverted children) or null if it has
		 * no tokens of the file with the given origin.
		 */
		private static @Nullable RevertedShallowEntity revert(ShallowEntity entity, List<IToken> unpreprocessedTokens,
				String originId, @Nullable RevertedShallowEntity parent) {
			List<IToken> ownTokens = CollectionUtils.filter(entity.includedTokens(),
					token -> Objects.equals(token.getOriginId(), originId));
			if (ownTokens.isEmpty()) {
				return null;
			}
			int start = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, ownTokens.get(0).getOffset());
			if (start == -1) {
				return null;
			}
			int lastOffset = ownTokens.get(ownTokens.size() - 1).getOffset();
			int end = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, lastOffset + 1);
			if (end == -1) {
				end = unpreprocessedTokens.size();
			}
			if (parent != null) {
				start = Math.max(start, parent.getStartTokenIndex());
				end = Math.min(end, parent.getEndTokenIndex());
			}
			RevertedShallowEntity reverted = new RevertedShallowEntity(entity, unpreprocessedTokens, start);
			reverted.setEndTokenIndex(Math.max(start, end));
			reverted.setCompleted(entity.isCompleted());
			for (ShallowEntity child : entity.getChildren()) {
				RevertedShallowEntity revertedChild = revert(child, unpreprocessedTokens, originId, reverted);
				if (revertedChild != null) {
					reverted.addChild(revertedChild);
				}
			}
			return reverted;
		}
	}
}
