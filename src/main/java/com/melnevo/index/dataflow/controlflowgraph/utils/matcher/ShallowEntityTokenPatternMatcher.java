package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/** Matches the entities whose own start tokens begin with a match of a token pattern. */
public class ShallowEntityTokenPatternMatcher implements IShallowEntityMatcher {

	/** The pattern the start tokens must begin with. */
	private final TokenPattern pattern;

	/** Constructor. */
	public ShallowEntityTokenPatternMatcher(TokenPattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return pattern.matchAtStartOf(entity.ownStartTokens()) != null;
	}
}
