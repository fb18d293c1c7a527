package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for checks on the comments of a file: each comment token is passed to
 * {@link #processComment(IToken, int, int)} together with the lines it spans.
 */
public abstract class CommentCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens(getCodeViewOption())) {
			if (TokenUtils.isCommentToken(token)) {
				int startLine = token.getLineNumber() + 1;
				processComment(token, startLine, startLine + StringUtils.countMatches(token.getText(), '\n'));
			}
		}
	}

	/**
	 * Processes one comment token spanning the given 1-based lines (both inclusive) and reports
	 * findings for it.
	 */
	protected abstract void processComment(IToken token, int startLine, int endLine) throws CheckException;
}
