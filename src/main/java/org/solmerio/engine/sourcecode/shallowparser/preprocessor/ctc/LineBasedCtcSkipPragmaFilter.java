package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the (1-based, filtered) lines of the code that CTC++ skip pragmas exclude. For an entity in a skipped
 * region, the lines of its own start tokens are collected (for a statement these are all its tokens); the lines of
 * nested entities are collected when they are visited, so that a block that only starts in a skipped region does not
 * exclude the code after the end skip pragma.
 */
public class LineBasedCtcSkipPragmaFilter extends CtcSkipPragmaFilterBase {

	/** The lines in skipped regions. */
	private final Set<Integer> linesInCtcSkip = new HashSet<>();

	@Override
	protected void handleSkippedEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (!entity.hasChildren()) {
			tokens = entity.includedTokens();
		}
		if (tokens.isEmpty()) {
			return;
		}
		int startLine = tokens.getFirst().getLineNumber() + 1;
		IToken last = tokens.getLast();
		int endLine = last.getLineNumber() + 1 + (int) last.getText().chars().filter(c -> c == '\n').count();
		for (int line = startLine; line <= endLine; line++) {
			linesInCtcSkip.add(line);
		}
	}

	/** Returns the (1-based, filtered) lines found in skipped regions during the traversal. */
	public Set<Integer> getLinesInCtcSkip() {
		return linesInCtcSkip;
	}
}
