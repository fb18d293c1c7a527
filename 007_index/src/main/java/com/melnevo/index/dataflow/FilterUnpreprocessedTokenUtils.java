package com.melnevo.index.dataflow;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

public class FilterUnpreprocessedTokenUtils {

	/**
	 * Filters the unpreprocessedTokens for given method entity.
	 *
	 * @param preprocessedMethodEntity The shallow method entity.
	 * @return The unpreprocessed tokens between the method start - and endtoken.
	 */
	public static List<IToken> getUnpreprocessedMethodTokens(ShallowEntity preprocessedMethodEntity,
															 UnmodifiableList<IToken> unpreprocessedTokens) {
		// Offsets come from the preprocessed entity and are mapped onto the unpreprocessed stream
		// by character offset, so both streams must share the same offsets.
		int startOffset = preprocessedMethodEntity.getStartOffset();
		int endOffset = preprocessedMethodEntity.getEndOffset();

		int startIndexUnpreprocessed = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, startOffset);
		int endIndexUnpreprocessed = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, endOffset);

		// The end index is exclusive, so the token at the entity's end offset is left out of the
		// result.
		return unpreprocessedTokens.subList(startIndexUnpreprocessed, endIndexUnpreprocessed);
	}
}
