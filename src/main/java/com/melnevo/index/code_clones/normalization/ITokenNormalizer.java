package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalizes the tokens of a statement for clone detection, e.g. by replacing identifiers with numbered placeholders
 * and literals with fixed values, so that statements that differ only in names and values become equal.
 */
public interface ITokenNormalizer {

	/**
	 * Processes the token at the given index, by either skipping it or reporting its normalized content to the
	 * reporter. Identifiers are numbered with the id manager, which is reset at each statement end.
	 *
	 * @return the number of further tokens consumed besides the current one (usually 0).
	 */
	int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager, ITokenReporter tokenReporter);
}
