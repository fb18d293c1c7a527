package com.melnevo.index.resource.element_details;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for include search paths. */
public final class IncludeSearchPathUtils {

	/** Resolves a list of search path entries to their resolved path strings. */
	public static List<String> resolveIncludeSearchPaths(List<IncludeSearchPathEntry> includeSearchPaths) {
		List<String> resolvedPaths = new ArrayList<>(includeSearchPaths.size());
		for (IncludeSearchPathEntry includeSearchPath : includeSearchPaths) {
			resolvedPaths.add(includeSearchPath.resolvedSearchPath());
		}
		return resolvedPaths;
	}

	/**
	 * Throws so that even reflective instantiation of this utility class fails.
	 */
	private IncludeSearchPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
