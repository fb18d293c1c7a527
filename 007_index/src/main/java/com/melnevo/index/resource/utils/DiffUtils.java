package com.melnevo.index.resource.utils;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for computing differences between the content of elements.
 */
public class DiffUtils {

	/** We stop computing the diff if it becomes larger than that. */
	private static final int MAX_DELTA_SIZE = 10000;

	/**
	 * Returns true if the text region specified by <code>region</code> has changed in <code>newElement</code>.
	 * <p>
	 * Method is aware of language and uniform path. If language of old and new element differ, a
	 * {@link DiffComputationLanguageException} is thrown.
	 * <p>
	 *
	 * Ignores all changes that occur between tokens, so that if regions start and end within or adjacent to a token
	 * that did not change, the method will return false. For example, if the token "int" was directly before a region, a
	 * change of this token to "double" still will cause the method to return false, since the token did not move that
	 * means it was not affected.
	 *
	 * If a token was deleted before a location, or inserted directly adjacent to it or at the same position, or the content
	 * of a token was changed that is directly adjacent to the region, the method returns true.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement) throws DiffComputationException {
		return isChanged(newRegion, oldElement, newElement, null);
	}

	/**
	 * Returns true if the text region specified by <code>region</code> has changed in <code>newElement</code>.
	 * <p>
	 * Method is aware of language and uniform path. If language of old and new element differ, a
	 * {@link DiffComputationLanguageException} is thrown.
	 * <p>
	 * <p>
	 * The <code>tokenFilter</code> can be used to filter out unwanted tokens. Ignores all changes that occur between
	 * tokens, so that if regions start and end within or adjacent to a token that did not change, the method will return
	 * false. For example, if the token "int" was directly before a region, a change of this token to "double" still will
	 * cause the method to return false, since the token did not move that means it was not affected.
	 * <p>
	 * If a token was deleted before a location, or inserted directly adjacent to it or at the same position, or the content
	 * of a token was changed that is directly adjacent to the region, the method returns true.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement, Predicate<IToken> tokenFilter) throws DiffComputationException {
		// Tokens from different scanners cannot be matched, so the diff is refused rather than
		// giving a meaningless result.
		if (oldElement.getLanguage() != newElement.getLanguage()) {
			throw new DiffComputationLanguageException(
					String.format("Melnevo now interprets the language of the new file %s as %s and not as %s, as it did previously with %s.",
							newElement.getUniformPath(), newElement.getLanguage(), oldElement.getLanguage(),
							oldElement.getUniformPath()));
		}

		// The end offset must be strictly inside the new text. An end equal to the text length is
		// rejected.
		if (newElement.getText().length() <= newRegion.getRawEndOffset()) {
			throw new DiffComputationException(
					String.format("Region end offset %s is outside of text length %s for file %s",
							newRegion.getRawEndOffset(), newElement.getText().length(), newElement.getUniformPath()));
		}

		List<IToken> oldTokens = determineTokens(oldElement, tokenFilter);
		List<IToken> newTokens = determineTokens(newElement, tokenFilter);

		// Tokens are equal when their text is equal, so tokens that only move are not treated as
		// changes. The diff stops at MAX_DELTA_SIZE entries.
		Diff.Delta<IToken> delta = Diff.computeDelta(oldTokens, newTokens, MAX_DELTA_SIZE,
				(oldToken, newToken) -> oldToken.getText().equals(newToken.getText()));

		// A delta that reached the limit is truncated, so its positions cannot be trusted for
		// region checks.
		if (delta.getSize() >= MAX_DELTA_SIZE) {
			// File probably completely different in old and new revisions, so assume
			// that this file changed.
			return true;
		}

		return deltaAffectsNewRegion(delta, newRegion, newTokens);
	}

	/**
	 * Returns <code>true</code> if the given delta causes the new region to be changed. A modified or inserted token
	 * counts if it starts within the region (inclusive); a deleted token counts if the position between its neighbouring
	 * new tokens lies within the region.
	 *
	 * @param newTokens New token list.
	 */
	private static boolean deltaAffectsNewRegion(Diff.Delta<IToken> delta, TextRegionLocation newRegion,
			List<IToken> newTokens) {
		// The indices track the last matched position in the old and new token lists. The running
		// offset between them maps deletions onto new-token positions.
		int oldModelIndex = 0;
		int newModelIndex = 0;
		for (int i = 0; i < delta.getSize(); ++i) {
			// Positions are 1-based and signed: positive for new-list insertions and negative for
			// old-list deletions. Example: 3 means new index 2, and -3 means old index 2.
			int diffIndex = delta.getPosition(i);
			if (diffIndex > 0) {
				// modified or inserted token
				diffIndex -= 1;
				// Tokens skipped since the last change are unchanged, so the old index advances by
				// the same count as the new one.
				oldModelIndex += diffIndex - newModelIndex;
				newModelIndex = diffIndex + 1;
				if (isContained(newRegion, newTokens.get(diffIndex).getOffset())) {
					return true;
				}
			} else {
				// deleted token
				diffIndex = -diffIndex - 1;
				// Maps the deleted old index to the new token that now follows the gap.
				newModelIndex += diffIndex - oldModelIndex;
				oldModelIndex = diffIndex + 1;
				// A deletion at the very end of the file, past the last new token, is never
				// reported.
				if (newModelIndex < newTokens.size()) {
					int start = newTokens.get(newModelIndex).getOffset();
					if (newModelIndex > 0) {
						int previousEnd = newTokens.get(newModelIndex - 1).getEndOffset();
						// Uses the midpoint of the gap between neighbours. Example: a previous end
						// of 10 and a start of 14 give 12, so only regions covering the gap match.
						start = (start + previousEnd) / 2;
					}
					if (isContained(newRegion, start)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Returns true if the offset is in the text region, including start and end */
	private static boolean isContained(TextRegionLocation region, int offset) {
		return region.getRawStartOffset() <= offset && offset <= region.getRawEndOffset();
	}

	/**
	 * Returns the tokens for the given element.
	 * <p>
	 * Method is aware of language and uniform path.
	 * <p>
	 */
	private static List<IToken> determineTokens(TokenElementInfo elementInfo, Predicate<IToken> tokenFilter) {
		List<IToken> elementTokens = ScannerUtils.getTokens(elementInfo.getText(), elementInfo.getLanguage(),
				elementInfo.getUniformPath());

		// A null filter keeps all tokens. The same filter is applied to both sides so that
		// positions stay comparable.
		if (tokenFilter != null) {
			elementTokens = CollectionUtils.filter(elementTokens, tokenFilter);
		}

		return elementTokens;
	}

	/**
	 * Thrown when an exception occurs in the initialization of the {@link DiffUtils#isChanged} . The exception reports
	 * which TokenElement is responsible for the inconsistency.
	 */
	public static class DiffComputationException extends Exception {

		/** Serialization ID. */
		private static final long serialVersionUID = 1L;

		/** Constructor */
		private DiffComputationException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when a language inconsistency is detected in the initialization of the {@link DiffUtils#isChanged} . The
	 * exception reports which TokenElement has a different language.
	 */
	public static class DiffComputationLanguageException extends DiffComputationException {

		/** Serialization ID. */
		private static final long serialVersionUID = 1L;

		/** Constructor */
		private DiffComputationLanguageException(String message) {
			super(message);
		}
	}

}
