/*
 * Immutable lookup settings, made only through the nested Builder or the static shortcuts that
 * wrap it; the lookup reads them through the three getters.
 */
package com.melnevo.index.resource.path_lookup;

import org.jspecify.annotations.Nullable;

/**
 * Options that configure the behaviour of a lookup.
 */
public class PathLookupOptions {

	/**
	 * Null when no check is set, which is the builder default.
	 */
	private final @Nullable IPathMatchingPlausibilityCheck plausibilityCheck;
	private final boolean ignorePlausibilityCheckIfFiltersOutAllPaths;
	private final boolean excludePathsWhereOnlyFileNameMatches;

	private PathLookupOptions(@Nullable IPathMatchingPlausibilityCheck plausibilityCheck, boolean ignorePlausibilityCheckIfFiltersOutAllPaths, boolean excludePathsWhereOnlyFileNameMatches) {
		this.plausibilityCheck = plausibilityCheck;
		this.ignorePlausibilityCheckIfFiltersOutAllPaths = ignorePlausibilityCheckIfFiltersOutAllPaths;
		this.excludePathsWhereOnlyFileNameMatches = excludePathsWhereOnlyFileNameMatches;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static PathLookupOptions defaults() {
		return builder().build();
	}

	/**
	 * Unlike defaults(), this keeps paths where only the file name matches; the plausibility-check
	 * fallback stays on.
	 */
	public static PathLookupOptions includePathsWhereOnlyFileNameMatches() {
		return builder().includePathsWhereOnlyFileNameMatches().build();
	}

	/**
	 * Also turns on file-name-only matches, so the result differs from
	 * builder().withPlausibilityCheck(check).build() in that flag.
	 */
	public static PathLookupOptions withPlausibilityCheck(IPathMatchingPlausibilityCheck plausibilityCheck) {
		return builder().includePathsWhereOnlyFileNameMatches().withPlausibilityCheck(plausibilityCheck).build();
	}

	public static class Builder {

		private IPathMatchingPlausibilityCheck plausibilityCheck = null;
		/**
		 * Starts true and is only ever switched off by
		 * acceptEmptyResultIfPlausibilityCheckFiltersAllPaths(); it becomes the instance's
		 * ignorePlausibilityCheckIfFiltersOutAllPaths.
		 */
		private boolean ignorePlausibilityCheckIfAllPathsFiltered = true;
		/**
		 * Starts true, so defaults() excludes file-name-only matches.
		 */
		private boolean excludePathsWhereOnlyFileNameMatches = true;

		public Builder includePathsWhereOnlyFileNameMatches() {
			excludePathsWhereOnlyFileNameMatches = false;
			return this;
		}

		public Builder acceptEmptyResultIfPlausibilityCheckFiltersAllPaths() {
			ignorePlausibilityCheckIfAllPathsFiltered = false;
			return this;
		}

		public Builder withPlausibilityCheck(IPathMatchingPlausibilityCheck plausibilityCheck) {
			this.plausibilityCheck = plausibilityCheck;
			return this;
		}

		/**
		 * Copies the builder's current values, so one builder can yield several instances, and
		 * later setter calls do not change options already built.
		 */
		public PathLookupOptions build() {
			return new PathLookupOptions(plausibilityCheck, ignorePlausibilityCheckIfAllPathsFiltered, excludePathsWhereOnlyFileNameMatches);
		}
	}

	public @Nullable IPathMatchingPlausibilityCheck getPlausibilityCheck() {
		return plausibilityCheck;
	}

	public boolean shouldIgnorePlausibilityCheckIfFiltersOutAllPaths() {
		return ignorePlausibilityCheckIfFiltersOutAllPaths;
	}

	public boolean shouldExcludePathsWhereOnlyFileNameMatches() {
		return excludePathsWhereOnlyFileNameMatches;
	}
}
