/*
 * Tells the overwritten-method dead-store base filter whether the analysed C# method can be
 * overridden, judging only the header tokens of the graph's last entity. Static or private members
 * and constructors give false, and any other header gives true.
 */
package com.melnevo.index.dataflow.filters.cs;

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
 * <p>
 * C# false-positive filter for template method dead stores.
 */
public class CsTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/**
	 * Anchored at the stream start: access modifiers, then a name directly followed by a
	 * parenthesis. So "protected Foo(" matches, but "protected Foo Run(" does not, because a
	 * second identifier comes before the parenthesis.
	 */
	private static final TokenPattern CONSTRUCTOR_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(EnumSet.of(ETokenType.INTERNAL, ETokenType.PROTECTED, ETokenType.PUBLIC,
					ETokenType.PRIVATE))
			.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN);

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph cfg) {
		// The last entity of the graph is taken as the method whose header tokens are checked.
		ShallowEntity methodEntity = CollectionUtils.getLast(cfg.getEntities());
		List<IToken> tokens = methodEntity.ownStartTokens();

		if (TokenStreamUtils.containsAny(tokens, ETokenType.STATIC, ETokenType.PRIVATE)) {
			return false;
		}

		if (CONSTRUCTOR_PATTERN.matchesAnywhere(tokens)) {
			return false;
		}

		if (TokenStreamUtils.containsAny(tokens, ETokenType.VIRTUAL)) {
			return true;
		}
		return true;
	}
}
