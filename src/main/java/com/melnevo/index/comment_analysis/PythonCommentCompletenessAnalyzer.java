package com.melnevo.index.comment_analysis;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.jspecify.annotations.Nullable;

/**
 * Interface comment completeness for Python: a class or function is documented by its docstring (the scanner makes a
 * string that opens a line a doc comment) or by a comment before it; an attribute by a comment before or after it.
 */
public class PythonCommentCompletenessAnalyzer extends CommentCompletenessAnalyzerBase {

	/** Constructor. Comments inside a class or function always count, as docstrings stand there. */
	public PythonCommentCompletenessAnalyzer(TokenElementInfo element, boolean docCommentsOnly) {
		super(element, docCommentsOnly, true);
	}

	@Override
	protected @Nullable IToken findInterfaceComment(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			IToken comment = getCommentBefore(entity);
			return comment != null ? comment : getTrailingComment(entity);
		}
		IToken docstring = getCommentAfterHeader(entity);
		return docstring != null ? docstring : getCommentBefore(entity);
	}
}
