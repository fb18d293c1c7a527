package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for checks avoiding certain statements that are considered
 * unwanted in Cobol.
 */
public abstract class CobolAvoidDiscouragedStatementsCheckBase extends CheckImplementationBase {

	/**
	 * The discouraged statements are represented as lists of discouraged tokens (with
	 * specified token types) in the order they are found in the discouraged statements. 
	 */
	private List<ETokenType[]> discouragedSequences = Arrays.asList(new ETokenType[0][]);

	/**
	 * @param discouragedSequences
	 *            The discouraged statements are represented as lists of
	 *            discouraged tokens (with specified token types) in the order
	 *            they are found in the discouraged statements.
	 */
	protected CobolAvoidDiscouragedStatementsCheckBase(List<ETokenType[]> discouragedSequences) {
		// The order of this list decides the order in which findings are created, one sequence
		// after another.
		this.discouragedSequences = discouragedSequences;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Uses the filtered tokens, so a discouraged sequence is still found when a comment sits
		// between its tokens.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);

		// Each sequence is searched separately, so tokens matched by several sequences produce one
		// finding per sequence.
		for (ETokenType[] discouragedSequence : discouragedSequences) {
			// Starting at -1 makes the first search begin at index 0.
			int findingIndex = -1;
			// Resuming at the index after the last match finds every occurrence without stopping
			// on the same one again. The search ends once -1 is returned.
			while ((findingIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, findingIndex + 1, 
					discouragedSequence)) != -1) {
				// The sub-list covers exactly as many tokens as the sequence has. It is a view on
				// the token list, not a copy.
				List<IToken> statementTokens = tokens.subList(findingIndex, 
						findingIndex + discouragedSequence.length);
				createDiscouragedStatementFinding(statementTokens);
			}
		}
	}

	/** 
	 * Creates a finding for the discouraged statement.
	 * 
	 * @param statementTokens
	 * 				List of tokens representing the discouraged statement used.
	 */
	protected abstract void createDiscouragedStatementFinding(List<IToken> statementTokens) 
			throws CheckException;

}
