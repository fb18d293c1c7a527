package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Decides whether a shallow entity is of the kind a control flow rule handles (see the rules of the data flow
 * heuristics, which pair matchers with rules).
 */
@FunctionalInterface
public interface IShallowEntityMatcher {

	/** A matcher that matches no entity. */
	IShallowEntityMatcher NULL_MATCHER = entity -> false;

	/** Returns whether the given entity matches. */
	boolean matches(ShallowEntity entity);
}
