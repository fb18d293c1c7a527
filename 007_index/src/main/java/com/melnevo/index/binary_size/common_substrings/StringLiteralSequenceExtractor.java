package com.melnevo.index.binary_size.common_substrings;

import com.melnevo.index.binary_size.common_substrings.StringLiteralSequence.StringLiteralPositioningInfo;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts string literals and enhances them with the necessary positioning
 * information to build correct cloned substring locations.
 */
public class StringLiteralSequenceExtractor {

	/**
	 * Used to report literals whose prefix is not recognised, which are then left out of the
	 * sequence.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Order matters because the first match wins: the plain quote is checked first, and every
	 * other prefix ends in a quote without clashing with an earlier entry. The list length gives
	 * the number of characters stripped before the text.
	 */
	private static final List<String> KNOWN_STRING_LITERAL_PREFIXES = List.of("\"", "R\"", "L\"", "LR\"", "u8\"",
			"u8R\"", "u\"", "uR\"", "U\"", "UR\"", "@\"");

	/**
	 * Extracts string literals from a given token stream. Special: This makes a
	 * difference between standard C-strings and concatenated strings. Concatenated
	 * strings are built back together for all clone analysis, but they must also be
	 * transformable back (to get all the positioning information). Consecutive
	 * string literals are joined together as they appear under the same expression.
	 */
	public static List<StringLiteralSequence> collectStringLiteralSequencesFromTokenElement(
			TokenElementInfo tokenElementInfo) {
		// One sequence per run of adjacent string literals, in token order.
		List<StringLiteralSequence> literals = new ArrayList<>();
		LineAndOffsetTransformers lineAndOffsetTransformers = new LineAndOffsetTransformers(tokenElementInfo);

		// Preprocessed tokens are scanned so that macro-expanded literals are included; their
		// offsets are mapped back later.
		List<IToken> tokens = tokenElementInfo.getPreprocessedTokens();
		int tokenIndex = -1;
		// Starting one past the last consumed index keeps each literal in exactly one sequence; -1
		// means no further literal.
		while ((tokenIndex = TokenStreamUtils.firstTokenMatching(tokens, tokenIndex + 1,
				ETokenType.STRING_LITERAL)) != -1) {

			// Gather subsequent string literal tokens. Comments are ignored
			List<IToken> consecutiveStringLiterals = new ArrayList<>();
			while (tokenIndex < tokens.size()) {
				ETokenType tokenType = tokens.get(tokenIndex).getType();
				// Comments between literals do not break a run, so a literal, a comment and a
				// literal form one sequence.
				if (tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
					tokenIndex++;
					continue;
				}
				// Any other token ends the run; tokenIndex then points at it, and the outer search
				// resumes after it.
				if (tokenType != ETokenType.STRING_LITERAL) {
					break;
				}
				consecutiveStringLiterals.add(tokens.get(tokenIndex));
				tokenIndex++;
			}

			StringLiteralSequence combinedStringLiteral = computeCombinedStringLiteral(tokenElementInfo,
					consecutiveStringLiterals, lineAndOffsetTransformers);

			literals.add(combinedStringLiteral);
		}
		return literals;
	}

	/**
	 * Takes a list of subsequent, directly adjacent string literal {@link IToken}s
	 * (of type {@link ETokenType#STRING_LITERAL}) and transforms them into a single
	 * StringLiteralSequence.
	 */
	private static StringLiteralSequence computeCombinedStringLiteral(TokenElementInfo tokenElementInfo,
			List<IToken> consecutiveStringLiterals, LineAndOffsetTransformers lineAndOffsetTransformers) {
		StringBuilder combinedLiteralText = new StringBuilder();
		List<StringLiteralPositioningInfo> stringConcatenationOffsets = new ArrayList<>();

		for (IToken currentToken : consecutiveStringLiterals) {
			StringLiteralPositioningInfo literalPositioningInfo = buildPositioningInfoForToken(currentToken,
					combinedLiteralText, lineAndOffsetTransformers, tokenElementInfo);
			// Literals with an unknown prefix are dropped, but the sequence is still built from
			// the rest, so it may be empty.
			if (literalPositioningInfo == null) {
				LOGGER.warn("Could not determine string prefix length for literal: {} in {}:{}. Ignoring this literal.",
						currentToken.getText(), tokenElementInfo.getUniformPath(), currentToken.getLineNumber());
				continue;
			}
			stringConcatenationOffsets.add(literalPositioningInfo);
		}

		// Must run after all parts are built, because it merges neighbours by their file start
		// offset.
		collapsePositioningInfosFromSameMacroExpansion(stringConcatenationOffsets);

		return new StringLiteralSequence(combinedLiteralText.toString(), tokenElementInfo.getUniformPath(),
				stringConcatenationOffsets.toArray(new StringLiteralPositioningInfo[0]));
	}

	/**
	 * Macro generated string literal tokens can contain arbitrary amounts of tokens
	 * from the actual position in the file. This method collapses multiple {@link
	 * StringLiteralPositioningInfo}s that stem from the same macro expansion (and
	 * therefore share the same start offset in the file) into one positioning info.
	 */
	private static void collapsePositioningInfosFromSameMacroExpansion(
			List<StringLiteralPositioningInfo> positioningInfos) {
		for (int i = 1; i < positioningInfos.size(); i++) {
			StringLiteralPositioningInfo previous = positioningInfos.get(i - 1);
			StringLiteralPositioningInfo current = positioningInfos.get(i);
			// Only adjacent macro parts with the same start offset are merged. Parts at 10 with
			// lengths 4 and 6 become one part at 10 with length 10, keeping the first part's
			// literal offset.
			if (previous.isMacroGenerated() && current.isMacroGenerated()
					&& previous.startOffsetInFile() == current.startOffsetInFile()) {
				//collapse the same info into one
				StringLiteralPositioningInfo newPrevious = new StringLiteralPositioningInfo(
						previous.charOffsetInLiteral(), previous.startOffsetInFile(), previous.endOffsetInFile(),
						previous.literalPartTextLength() + current.literalPartTextLength(), true, previous.line());
				positioningInfos.set(i - 1, newPrevious);
				// Remove current
				positioningInfos.remove(i);
				// Stays on the same index so the merged entry is compared with the next one,
				// merging runs of three or more.
				i--;
			}
		}
	}

	@Nullable
	private static StringLiteralPositioningInfo buildPositioningInfoForToken(IToken currentToken,
			StringBuilder combinedLiteralText, LineAndOffsetTransformers lineAndOffsetTransformers,
			TokenElementInfo tokenElementInfo) {
		//Some string literals are prefixed with a symbol to determine their type or encoding. These need to be stripped
		int literalTokenPrefixLength = determineStringLiteralPrefixLength(currentToken);
		// An unknown prefix adds nothing to the combined text, so later literal offsets stay
		// consistent.
		if (literalTokenPrefixLength == -1) {
			return null;
		}

		// This part's start in the combined text is the length built up so far; for example, after
		// "ab" and "cde" the next part starts at 5.
		int offsetInLiteral = combinedLiteralText.length();
		String literalPartText = currentToken.getText().substring(literalTokenPrefixLength);
		// Strips only the closing quote; the prefix, including the opening quote, was removed
		// above.
		literalPartText = StringUtils.stripSuffix(literalPartText, "\"");
		combinedLiteralText.append(literalPartText);

		// Converters are built only when the first literal is positioned, so elements without
		// literals never create them.
		lineAndOffsetTransformers.lazyInitializeConverters();
		int unfilteredStartOffset = lineAndOffsetTransformers.offsetTransformer
				.getUnfilteredOffset(currentToken.getOffset());
		int line = lineAndOffsetTransformers.unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);

		if (TokenUtils.isMacroGenerated(currentToken)) {
			// currentToken substitutes a macro expansion with a new value -> reference the macro name
			UnmodifiableList<IToken> tokensBeforePreprocessing = tokenElementInfo.getTokens();
			// Looks up the unpreprocessed token at the literal's offset, which is the macro name,
			// and uses its end as the range end.
			IToken macroNameToken = tokensBeforePreprocessing.get(
					TokenStreamUtils.indexOfByOffset(tokensBeforePreprocessing, currentToken.getOffset()));
			int unfilteredEndOffset = lineAndOffsetTransformers.offsetTransformer
					.getUnfilteredOffset(macroNameToken.getEndOffset());

			return new StringLiteralPositioningInfo(offsetInLiteral, unfilteredStartOffset, unfilteredEndOffset,
					literalPartText.length(), true, line);
		} else {
			// we have a standard literal -> reference it as normal
			int unfilteredEndOffset = lineAndOffsetTransformers.offsetTransformer
					.getUnfilteredOffset(currentToken.getEndOffset());
			// skip the quote marks
			unfilteredStartOffset += literalTokenPrefixLength;
			// Ends the range before the closing quote. A start of 20 with prefix "u8\"" moves to
			// 23.
			unfilteredEndOffset -= 1;
			return new StringLiteralPositioningInfo(offsetInLiteral, unfilteredStartOffset, unfilteredEndOffset,
					literalPartText.length(), false, line);
		}
	}

	/**
	 * Returns the prefix length, including the opening quote, or -1 if no known prefix matches.
	 */
	private static int determineStringLiteralPrefixLength(IToken currentToken) {
		String text = currentToken.getText();
		for (String prefix : KNOWN_STRING_LITERAL_PREFIXES) {
			if (text.startsWith(prefix)) {
				return prefix.length();
			}
		}
		return -1;
	}

	/**
	 * Builds a {@link TextRegionLocation} for the substring literal clone locations
	 * found in source/binary analysis. This could either be a single string
	 * literal, or a concatenated string. {@code startOffsetFromLiteralBegin} and
	 * {@code endOffsetFromLiteralBegin} are offsets that are matched to the
	 * {@link StringLiteralPositioningInfo}s of {@code originLiteral} to build
	 * {@link TextRegionLocation}s accurately and show the user the piece of text
	 * they need to check.
	 */
	public static TextRegionLocation buildLocationForOffsetsInLiteral(StringLiteralSequence originLiteral,
			int startOffsetFromLiteralBegin, int endOffsetFromLiteralBegin) {
		// If no part contains an offset, the matching location fields stay 0.
		int startLine = 0;
		int endLine = 0;
		int startOffset = 0;
		int endOffset = 0;
		for (StringLiteralPositioningInfo positioningInfo : originLiteral.positioningInfos) {
			// Macro parts map to the whole macro name, because their characters do not appear in
			// the file.
			if (positioningInfo.containsOffsetFromLiteralBegin(startOffsetFromLiteralBegin)) {
				startLine = positioningInfo.line();
				if (positioningInfo.isMacroGenerated()) {
					//We build the entire macro name as actual range. We hence must start at the macro names start offset
					startOffset = positioningInfo.startOffsetInFile();
				} else {
					// Plain parts map one to one. A part at literal offset 5 and file offset 100
					// puts literal offset 7 at file offset 102.
					startOffset = positioningInfo.startOffsetInFile()
							+ (startOffsetFromLiteralBegin - positioningInfo.charOffsetInLiteral());
				}
			}
			if (positioningInfo.containsOffsetFromLiteralBegin(endOffsetFromLiteralBegin)) {
				endLine = positioningInfo.line();
				if (positioningInfo.isMacroGenerated()) {
					//We build the entire macro name as actual range. We hence must end at the macro names end offset
					endOffset = positioningInfo.endOffsetInFile();
				} else {
					endOffset = positioningInfo.startOffsetInFile()
							+ (endOffsetFromLiteralBegin - positioningInfo.charOffsetInLiteral());
				}
				// Parts are in literal order, so the scan ends once the end offset is placed; the
				// start must lie in this or an earlier part.
				break;
			}
		}

		return new TextRegionLocation(originLiteral.uniformPath, startOffset, endOffset, startLine, endLine);
	}

	/**
	 * Offsets of the preprocessed tokens must be transformed to the unfiltered
	 * domain. However the {@link StringOffsetTransformer} and the {@link
	 * LineOffsetConverter} are both considered heavyweight objects and should not
	 * be created unless needed. This class lazily initializes these transformers.
	 */
	private static class LineAndOffsetTransformers {

		/**
		 * Supplies the filter deletions and the unfiltered text the converters are built from.
		 */
		private final TokenElementInfo tokenElementInfo;

		private StringOffsetTransformer offsetTransformer = null;

		private LineOffsetConverter unfilteredLineOffsetConverter = null;

		private LineAndOffsetTransformers(TokenElementInfo tokenElementInfo) {
			this.tokenElementInfo = tokenElementInfo;
		}

		private void lazyInitializeConverters() {
			if (offsetTransformer == null) {
				offsetTransformer = new StringOffsetTransformer(tokenElementInfo.getFilterDeletions());
			}
			if (unfilteredLineOffsetConverter == null) {
				unfilteredLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());
			}
		}
	}
}
