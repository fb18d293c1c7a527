/*
 * Compiles include and exclude path patterns once, as either Ant-style patterns or regular
 * expressions, and uses them to filter artifact items by their full path. An item is kept only
 * when at least one include pattern matches its whole full path and no exclude pattern does. The
 * factory methods fill in whichever side is missing: the excludes-only variant gets a single
 * match-all include, the includes-only variant gets no excludes, and the default instance keeps
 * every item.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.model.option.EPatternType;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jspecify.annotations.NonNull;

/** Handles include and exclude patterns for file changes. */
public final class ArtifactIncludeExcludePatterns {

	/**
	 * Both lists are compiled once in the constructor and read by every filter call; matching uses
	 * matches(), so a pattern must cover the entire full path, not just part of it.
	 */
	private final List<Pattern> includedPathsPatterns;
	private final List<Pattern> excludedPathsPatterns;

	/** Creates a new instance with excluded paths. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithExcludedPathsPatterns(
			@NonNull List<String> excludedPathsPatterns, @NonNull EPatternType patternType) {
		// Chooses the match-all form of the selected syntax, so the include check passes and only
		// the exclude patterns can remove items.
		String matchAllPattern = (patternType == EPatternType.ANT) ? "**" : ".*";
		return new ArtifactIncludeExcludePatterns(List.of(matchAllPattern), excludedPathsPatterns, patternType);
	}

	/** Creates a new instance with included paths. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedPathsPatterns(
			@NonNull List<String> includedPathsPatterns, @NonNull EPatternType patternType) {
		// With an empty exclude list, isExcluded is always false; an empty include list, however,
		// keeps no item at all, because anyMatch over an empty stream is false.
		return new ArtifactIncludeExcludePatterns(includedPathsPatterns, CollectionUtils.emptyList(), patternType);
	}

	/** Creates a new instance with both included and excluded paths. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedAndExcludedPathsPatterns(
			@NonNull List<String> includedPathsPatterns, @NonNull List<String> excludedPathsPatterns,
			@NonNull EPatternType patternType) {
		return new ArtifactIncludeExcludePatterns(includedPathsPatterns, excludedPathsPatterns, patternType);
	}

	/** Creates a new instance that includes everything and excludes nothing. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithDefaultPatterns() {
		// Ant syntax with no excludes, so every item is kept.
		return createWithExcludedPathsPatterns(CollectionUtils.emptyList(), EPatternType.ANT);
	}

	private ArtifactIncludeExcludePatterns(List<String> includedPathsPatterns, List<String> excludedPathsPatterns,
										   EPatternType patternType) {
		// A null list fails here with a NullPointerException, before any pattern is compiled.
		Objects.requireNonNull(includedPathsPatterns);
		Objects.requireNonNull(excludedPathsPatterns);

		// A single compiler is used for both lists, so includes and excludes always share one
		// syntax.
		Function<String, Pattern> compiler = createPatternCompiler(patternType);

		this.includedPathsPatterns = CollectionUtils.map(includedPathsPatterns, compiler::apply);
		this.excludedPathsPatterns = CollectionUtils.map(excludedPathsPatterns, compiler::apply);
	}

	private static Function<String, Pattern> createPatternCompiler(EPatternType patternType) {
		return switch (patternType) {
			case ANT -> pattern -> AntPatternUtils.convertPattern(pattern, false);
			// An invalid regular expression throws PatternSyntaxException here, at construction
			// time rather than during filtering.
			case REGEX -> Pattern::compile;
		};
	}

	/** Filters the given items according to this instances patterns. */
	public @NonNull List<ArtifactStoreItemData> filterArtifacts(@NonNull List<ArtifactStoreItemData> artifacts) {
		// Returns only the items that pass both checks.
		return CollectionUtils.filter(artifacts, this::matchesIncludesAndExcludes);
	}

	private boolean matchesIncludesAndExcludes(ArtifactStoreItemData item) {
		// Exclusion wins over inclusion. With regex include ".*\.jar" and exclude
		// ".*-sources\.jar", "libs/a.jar" is kept, while "libs/a-sources.jar" matches both
		// patterns and is dropped.
		return isIncluded(item) && !isExcluded(item);
	}

	private boolean isIncluded(ArtifactStoreItemData item) {
		return includedPathsPatterns.stream().anyMatch(includePattern -> includePattern.matcher(item.getFullPath()).matches());
	}

	private boolean isExcluded(ArtifactStoreItemData item) {
		return excludedPathsPatterns.stream().anyMatch(excludePattern -> excludePattern.matcher(item.getFullPath()).matches());
	}

}
