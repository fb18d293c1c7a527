package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Migration copy of the base class for token element details.
 */
public abstract class V123TokenElementDetailBase implements Serializable {

	/** Generated. */
	private static final long serialVersionUID = 1;

	/** The simple class name of the concrete detail. */
	private final String detailType = getClass().getSimpleName();

	/**
	 * Abstract with a protected constructor, so only concrete subclasses are created, and each
	 * records its own simple class name in detailType.
	 */
	protected V123TokenElementDetailBase() {
	}
}
