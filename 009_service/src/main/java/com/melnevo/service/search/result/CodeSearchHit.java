/*
 * Turns a match in one file into a SearchResult holding a short excerpt of that file.
 * createSearchResult finds the file in the token element index and picks a line window around the
 * matched tokens. buildSearchResult then cuts that window from the filtered text and attaches
 * styling. Code hits also get their matched tokens marked, while path hits just show the top of
 * the file.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class CodeSearchHit extends SearchHitBase {

	/**
	 * Path hits show at most this many lines from the top, because maxLine starts at 10 - 2 = 8
	 * and the context adds 2 back.
	 */
	private final static int NUM_LINES_FOR_PATH_HITS = 10;

	/**
	 * Lines of context added above the first and below the last matched line.
	 */
	private final static int CONTEXT_LINES = 2;

	private final TokenElementIndex tokenElementIndex;

	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
						 TokenElementIndex tokenElementIndex) {
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		String uniformPath = source.getSourceName();
		TokenElementInfo element = tokenElementIndex.getTokenElement(uniformPath);
		if (element == null) {
			return null;
		}

		// The first token's source type decides for the whole hit, so tokens must not be empty.
		boolean isCodeHit = tokens.get(0).getSourceType() == ESearchTokenSourceType.CODE;

		LineOffsetConverter converter = new LineOffsetConverter(element.getFilteredText());
		int minLine = 1;
		int maxLine = NUM_LINES_FOR_PATH_HITS - CONTEXT_LINES;
		if (isCodeHit) {
			minLine = converter.getLine(Collections.min(tokens, Comparator.comparingInt(SearchToken::getOffset))
					.getOffset());
			maxLine = converter.getLine(Collections.max(tokens, Comparator.comparingInt(SearchToken::getOffset))
					.getOffset());
		}
		int startLine = Math.max(1, minLine - CONTEXT_LINES);
		int endLine = Math.min(converter.getLineCount(), maxLine + CONTEXT_LINES);

		if (endLine < minLine) {
			// file does not contain the hit anymore
			return null;
		}

		SearchResult searchResult = buildSearchResult(element, converter, startLine, endLine);
		searchResult.setFirstSearchHitLine(minLine);

		// If the hit was in the code, mark tokens which were searched for
		if (isCodeHit) {
			for (SearchToken token : tokens) {
				// Hit locations keep absolute file offsets, unlike the excerpt's style offsets.
				searchResult.addHit(new SearchHitLocation(token.getOffset(), token.getText().length()));
			}
		}

		return searchResult;
	}

	private SearchResult buildSearchResult(TokenElementInfo element, LineOffsetConverter converter, int startLine,
										   int endLine) {
		SearchResult searchResult = new SearchResult(UniformPathUtils.getElementName(element.getUniformPath()),
				element.getUniformPath(), project);
		int startOffset = converter.getOffset(startLine);
		int endOffset = converter.getOffset(endLine + 1) - 1;

		CodeResultInfo codeInfo = new CodeResultInfo(element.getFilteredText().substring(startOffset, endOffset),
				startLine, startOffset);

		// Add style information restricted to visible lines
		FormattedTokenElementInfo.insertStyledTokens(element.getLanguage(), element.getText(),
				CollectionUtils.filter(element.getTokens(),
						token -> token.getEndOffset() >= startOffset && token.getOffset() <= endOffset),
				codeInfo.tokens, codeInfo.styles, Collections.emptyList(), false);

		// We adjust the offset to be relative to the first line of the code section
		for (int i = 0; i < codeInfo.tokens.size(); i += 3) {
			// Shifts the first two entries of each triple to offsets relative to the excerpt,
			// clamped at 0, so with start 120 a token at 115..125 becomes 0..5.
			codeInfo.tokens.set(i, Math.max(0, codeInfo.tokens.get(i) - startOffset));
			codeInfo.tokens.set(i + 1, Math.max(0, codeInfo.tokens.get(i + 1) - startOffset));
		}

		searchResult.addInfo(codeInfo);

		return searchResult;
	}

}
