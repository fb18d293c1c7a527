package com.melnevo.service.architecture.dependency;

import com.melnevo.service.base.ApiBase;

/**
 * Base for dependency endpoints that share the check for the indexes they read.
 */
public abstract class DependencyServiceBase extends ApiBase {

	/**
	 * Checks if the project has the required indexes for dependency analysis.
	 *
	 * @return {@code true} if the project has the required indexes, {@code false} otherwise.
	 */
	protected boolean hasRequiredProjectIndexes() {
		// Both indexes must exist; callers treat a missing one as "no dependencies" rather than as
		// an error.
		return projectIndexExists("type-dependencies") &&
				projectIndexExists("dependencies");
	}
}
