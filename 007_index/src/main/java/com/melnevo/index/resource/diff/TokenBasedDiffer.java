/*
 * Builds diff chunks from scanned tokens, so that the base differ compares code token by token
 * instead of by raw text. getChunks scans the element and turns each token into a chunk with
 * absolute offsets and lines. Comment tokens are split into text fragments positioned relative to
 * the comment. Keyword and identifier text is lowercased when the differ is case-insensitive.
 * postProcessDiffDescription merges runs of adjacent changed lines into line regions and carries
 * the change regions over.
 */
package com.melnevo.index.resource.diff;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.DifferBase;
import org.solmerio.lib.commons.diff.TextChunk;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Differ for comparing tokens instead of contents. This differ can
 * intermediately process JAVA Annotations
 */
public class TokenBasedDiffer extends DifferBase<TokenElementInfo> {

	/** differentiate between case sensitive and case insensitive syntaxes */
	private final boolean isCaseSensitive;

	/**
	 * ETokenClass that are compared case insensitive
	 */
	private static final Set<ETokenType.ETokenClass> CASE_INSENSITIVE_TOKEN_CLASSES = EnumSet
			.of(ETokenType.ETokenClass.KEYWORD, ETokenType.ETokenClass.IDENTIFIER);

	/**
	 * When false, keyword and identifier text is lowercased before comparison, so 'BEGIN' and
	 * 'begin' match. Other token classes keep their case.
	 */
	public TokenBasedDiffer(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	@Override
	protected List<TextChunk> getChunks(TokenElementInfo element, boolean lookahead) {
		List<TextChunk> chunks = new ArrayList<>();

		List<IToken> tokens = ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath());

		// A Java '@' token sets this flag and produces no chunk itself. The next token then emits
		// an extra annotation chunk and is still inserted as a normal chunk afterwards.
		boolean hasAnnotation = false;

		for (IToken token : tokens) {
			if (token.getType() == ETokenType.AT_OPERATOR && element.getLanguage() == ELanguage.JAVA) {
				hasAnnotation = true;
				continue;
			}

			if (hasAnnotation) {
				handleAnnotation(token, chunks);
				hasAnnotation = false;
			}

			// Other tokens already carry offsets and lines within the element, so the base passed
			// is zero.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				insertTokenFragments(token, chunks);
			} else {
				insertToken(token, chunks, 0, 0);
			}
		}
		return chunks;
	}

	/**
	 * Handles TextChunk for an annotation
	 */
	private void handleAnnotation(IToken token, List<TextChunk> chunks) {
		String newText = "@".concat(token.getText());
		// Stepping the offset back by one places the chunk on the '@' that directly precedes the
		// token. For example, a name at offset 10 gives an annotation starting at 9.
		IToken annotation = token.newToken(ETokenType.ANNOTATION, token.getOffset() - 1, token.getLineNumber(), newText,
				token.getOriginId());

		insertToken(annotation, chunks, 0, 0);
	}

	@Override
	protected String getElementText(TokenElementInfo element) {
		return element.getText();
	}

	/**
	 * Change lines are read in pairs, a start and an end per change, so the loop steps by two. The
	 * right list is read with the same indices as the left, so it must be at least as long.
	 * Example: left [3,4, 4,5, 9,10]. At i=0 the gap 4-3 is 1, so the run continues. At i=2 the
	 * gap 9-4 is 5, so region 3..5 is added and the next run starts at index 4. After the loop,
	 * 9..10 is added.
	 */
	protected DiffDescription postProcessDiffDescription(DiffDescription diffDescription) {

		DiffDescription updatedDiffDescription = new DiffDescription(getDiffName());
		List<Integer> leftChangeLines = diffDescription.getLeftChangeLines();
		List<Integer> rightChangeLines = diffDescription.getRightChangeLines();

		// If either side has no change lines, there is nothing to merge and the original
		// description is returned unchanged.
		if (leftChangeLines.size() == 0 || rightChangeLines.size() == 0) {
			return diffDescription;
		}

		int currentConsecutiveLinesStartIndex = 0;

		for (int i = 0; i < leftChangeLines.size() - 2; i = i + 2) {
			if (leftChangeLines.get(i + 2) - leftChangeLines.get(i) > 1) {
				updatedDiffDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
						leftChangeLines.get(i + 1), rightChangeLines.get(currentConsecutiveLinesStartIndex),
						rightChangeLines.get(i + 1));
				currentConsecutiveLinesStartIndex = i + 2;
			}
		}

		// The last open run is always added after the loop, ending at the final entry. With a
		// single change, this is the only region.
		updatedDiffDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
				leftChangeLines.get(leftChangeLines.size() - 1),
				rightChangeLines.get(currentConsecutiveLinesStartIndex),
				rightChangeLines.get(leftChangeLines.size() - 1));

		// Only line regions are rebuilt. Change regions are copied from the original description.
		updatedDiffDescription.addLeftChangeRegions(diffDescription.getLeftChangeRegions());
		updatedDiffDescription.addRightChangeRegions(diffDescription.getRightChangeRegions());

		return updatedDiffDescription;
	}

	/**
	 * Tokenizes a token into text fragments and inserts them into the given
	 * chunks. This is used to ensure that a comment e.g. that has a line break
	 * is split into its lines prior to inserting.
	 */
	private void insertTokenFragments(IToken token, List<TextChunk> chunks) {
		// Scanning the comment as TEXT yields fragments positioned relative to the comment's
		// start. The comment's own offset and line are therefore passed as the base.
		List<IToken> tokenFragments = ScannerUtils.getTokens(token.getText(), ELanguage.TEXT, token.getOriginId());

		for (IToken tokenFragment : tokenFragments) {
			insertToken(tokenFragment, chunks, token.getOffset(), token.getLineNumber());
		}
	}

	/**
	 * Inserts the given token into the given chunks.
	 */
	private void insertToken(IToken token, List<TextChunk> chunks, int globalOffset, int globalLineNumber) {
		String text = token.getText();
		if (!isCaseSensitive && CASE_INSENSITIVE_TOKEN_CLASSES.contains(token.getType().getTokenClass())) {
			text = text.toLowerCase();
		}

		int startOffset = globalOffset + token.getOffset();
		// The chunk end is getEndOffset plus one. For example, a token from 5 to 7 with base 0
		// gives a chunk from 5 to 8.
		int endOffset = globalOffset + token.getEndOffset() + 1;
		int startLine = globalLineNumber + token.getLineNumber() + 1;
		int endLine = startLine + StringUtils.countLines(text);
		chunks.add(new TextChunk(startOffset, endOffset, startLine, endLine, text));
	}

	/**
	 * Also used as the name of the merged DiffDescription.
	 */
	protected String getDiffName() {
		return "token-based";
	}

}
