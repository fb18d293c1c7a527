package com.melnevo.index.comment_analysis;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.jspecify.annotations.Nullable;

/**
 * Interface comment completeness for languages whose interface comments stand before the entity (JavaDoc style); an
 * attribute may also be documented by a comment after it on its line, and, where allowed (e.g. for Matlab), a type or
 * method by a comment right after its header.
 */
public class LeadingCommentCompletenessAnalyzer extends CommentCompletenessAnalyzerBase {

	/** Constructor. */
	public LeadingCommentCompletenessAnalyzer(TokenElementInfo element, boolean docCommentsOnly,
			boolean commentInsideAllowed) {
		super(element, docCommentsOnly, commentInsideAllowed);
	}

	@Override
	protected @Nullable IToken findInterfaceComment(ShallowEntity entity) {
		IToken comment = getCommentBefore(entity);
		if (comment != null) {
			return comment;
		}
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			return getTrailingComment(entity);
		}
		if (commentInsideAllowed) {
			return getCommentAfterHeader(entity);
		}
		return null;
	}
}
