package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Matches the entities that at least one of the given matchers matches. */
public class ShallowEntityOrMatcher implements IShallowEntityMatcher {

	/** The alternative matchers. */
	private final List<IShallowEntityMatcher> matchers;

	/** Constructor. */
	public ShallowEntityOrMatcher(IShallowEntityMatcher... matchers) {
		this.matchers = List.of(matchers);
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return matchers.stream().anyMatch(matcher -> matcher.matches(entity));
	}
}
