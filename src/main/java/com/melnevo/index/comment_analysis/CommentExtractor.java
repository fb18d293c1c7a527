package com.melnevo.index.comment_analysis;

import com.melnevo.index.comment_analysis.utils.CommentUtils;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Extracts the comments from the tokens of a source file. */
public class CommentExtractor {

	private CommentExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the comments among the given tokens of the given element, in their order. If asked for, each run of
	 * single-line comments on consecutive lines is returned as one comment (see
	 * {@link CommentAnalysisBase#unifyMultipleSingleLineComments(List)}).
	 */
	public static List<Comment> extractComments(List<IToken> tokens, BasicTokenElementInfo element,
			boolean combineAdjacentLineComments) {
		// Combined on all tokens, so that code between two line comments keeps them apart.
		List<IToken> commentTokens = CommentUtils.getCommentTokens(
				combineAdjacentLineComments ? CommentAnalysisBase.unifyMultipleSingleLineComments(tokens) : tokens);
		List<Comment> comments = new ArrayList<>();
		for (IToken commentToken : commentTokens) {
			comments.add(new Comment(element.getUniformPath(), commentToken));
		}
		return comments;
	}
}
