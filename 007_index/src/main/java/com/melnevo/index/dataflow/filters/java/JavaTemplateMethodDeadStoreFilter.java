package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filter for template methods to remove some of the dead stores.
 * Template methods may leave their parameters unused/unchanged because subclasses can override them.
 * So we ignore such cases.
 * We don't ignore methods that are static or private because they cannot be used as template methods.
 */
public class JavaTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/**
	 * Matches constructors, i.e. an identifier directly followed by an opening
	 * parenthesis after the visibility modifiers. Constructors are not filtered.
	 */
	private static final TokenPattern CONSTRUCTOR_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(EnumSet.of(ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.PRIVATE))
			.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN);

	/**
	 * Returns true for every non-static, non-private method that is not a constructor, treating it
	 * as a possible template method whose parameters may go unused.
	 */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());
		List<IToken> tokens = methodEntity.ownStartTokens();

		// Static or private methods cannot be overridden, so their dead stores are kept.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.STATIC, ETokenType.PRIVATE)) {
			return false;
		}

		// Anchored at the start of the stream: only visibility modifiers may come before the name
		// and its parenthesis, so for a method the return type breaks the match.
		return !CONSTRUCTOR_PATTERN.matchesAnywhere(tokens);
	}

}
