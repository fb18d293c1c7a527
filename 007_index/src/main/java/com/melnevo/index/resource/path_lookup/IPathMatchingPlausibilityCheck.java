package com.melnevo.index.resource.path_lookup;

/** Incorporates plausibility checker for the default uniform path lookup. */
public interface IPathMatchingPlausibilityCheck {

	/**
	 * Returns {@code true} if {@code pathMatchingCandidate} is plausible based on {@code pathFromReport} input. Will not
	 * be called if {@code pathMatchingCandidate} has no intersection with {@code pathFromReport}.
	 */
	boolean check(String pathMatchingCandidate, String pathFromReport);

	/** Does no further plausibility check and will therefore accept any path matching candidate. */
	static IPathMatchingPlausibilityCheck acceptAll() {
		// Always returns true, so the best match is chosen by score alone.
		return (pathMatchingCandidate, pathFromReport) -> true;
	}
}
