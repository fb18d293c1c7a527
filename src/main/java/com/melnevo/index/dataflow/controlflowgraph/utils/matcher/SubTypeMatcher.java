package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/** Matches the entities of one of the given sub types (e.g. "if" or "for"). */
public class SubTypeMatcher implements IShallowEntityMatcher {

	/** The sub types to match. */
	private final Set<String> subtypes;

	/** Constructor. */
	public SubTypeMatcher(String... subtypes) {
		this.subtypes = Set.of(subtypes);
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return subtypes.contains(entity.getSubtype());
	}
}
