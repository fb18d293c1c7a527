package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Matches the entities of one {@link EShallowEntityType}. */
public class ShallowEntityTypeMatcher implements IShallowEntityMatcher {

	/** Matches methods, functions, constructors and lambdas. */
	public static final ShallowEntityTypeMatcher METHOD_MATCHER = new ShallowEntityTypeMatcher(
			EShallowEntityType.METHOD);

	/** Matches statements. */
	public static final ShallowEntityTypeMatcher STATEMENT_MATCHER = new ShallowEntityTypeMatcher(
			EShallowEntityType.STATEMENT);

	/** The type to match. */
	private final EShallowEntityType type;

	/** Constructor. */
	public ShallowEntityTypeMatcher(EShallowEntityType type) {
		this.type = type;
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return entity.getType() == type;
	}
}
