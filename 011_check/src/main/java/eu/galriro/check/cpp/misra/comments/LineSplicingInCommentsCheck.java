/*
 * Flags // comments that use a backslash line continuation and reports each such comment at its
 * first line.
 */
package eu.galriro.check.cpp.misra.comments;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Implementation of Check
 * <code>cqse-line-splicing-in-comments</code> (<i>Line-splicing shall not be used in // comments</i>).
 * */
@Check(id = "cqse-line-splicing-in-comments", languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C},
		parameters = {})
public class LineSplicingInCommentsCheck extends CommentCheckBase {

	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String tokenText = token.getText();

		// Only end-of-line comments count. The trim lets trailing spaces after the backslash still
		// match, and the contains test catches a comment token that already spans a spliced
		// newline, as in '// a \' followed by a line 'b'.
		if (token.getType() == ETokenType.END_OF_LINE_COMMENT &&
				(tokenText.trim().endsWith("\\") || tokenText.contains("\\\n"))) {
			buildFinding("Line splicing is not allowed in comments", buildLocation().forLine(startLine))
					.createAndStore();
		}
	}
}
