package eu.galriro.check.framework.scanner;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ILookahead;

/**
 * A statement oracle that ends statements where the entities of a shallow parse end: after the
 * last token of an entity without children and after the header (the start tokens) of an entity
 * with children. This splits statements of languages whose statements need no terminator (e.g.
 * T-SQL). Tokens the parse does not mark are decided by the given fallback oracle.
 */
public class ShallowParserStatementOracle implements IStatementOracle {

	/** The tokens ending an entity (compared by identity). */
	private final Set<IToken> endTokens = Collections.newSetFromMap(new IdentityHashMap<>());

	/** The oracle deciding the tokens the parse does not mark. */
	private final IStatementOracle fallbackOracle;

	/** Constructor. The parse tree may be null if the file could not be parsed. */
	public ShallowParserStatementOracle(@Nullable List<ShallowEntity> parseTree, IStatementOracle fallbackOracle) {
		this.fallbackOracle = fallbackOracle;
		if (parseTree != null) {
			ShallowEntity.traverse(parseTree, this::collectEndToken);
		}
	}

	/**
	 * Records the token ending the given entity (or its header, if it has children) and returns
	 * true to visit its children.
	 */
	private boolean collectEndToken(ShallowEntity entity) {
		List<IToken> tokens = entity.hasChildren() ? entity.ownStartTokens() : entity.includedTokens();
		if (!tokens.isEmpty()) {
			endTokens.add(tokens.get(tokens.size() - 1));
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public <E extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, E> lookahead)
			throws E {
		IToken current = lookahead.lookahead(0);
		if (current != null && endTokens.contains(current)) {
			return true;
		}
		return fallbackOracle.isEndOfStatementToken(tokenType, lookahead);
	}
}
