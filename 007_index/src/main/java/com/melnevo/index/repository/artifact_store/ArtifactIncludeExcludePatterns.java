package com.melnevo.index.repository.artifact_store;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Data structure to store include and exclude patterns for the {@link ArtifactStoreRepositoryConnectionBase}. */
public final class ArtifactIncludeExcludePatterns {

	/** Include patterns for {@link ArtifactStoreItemData#name} */
	private final List<Pattern> includedNamesPatterns;

	/** Exclude patterns for {@link ArtifactStoreItemData#getFullPath()} */
	private final List<Pattern> excludedPathsPatterns;

	/** Creates a data structure with just exclude patterns. Callers should set this to the empty list if unsure. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithExcludedPathsPatterns(
			@NonNull List<String> excludedPathsPatterns) {
		// Passing "**" as the only include pattern lets every item name through, so only the
		// exclude patterns decide what is filtered out.
		return new ArtifactIncludeExcludePatterns(List.of("**"), excludedPathsPatterns);
	}

	/** Creates a data structure with just include patterns. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedNamesPatterns(
			@NonNull List<String> includedNamesPatterns) {
		// With no exclude patterns, an item is kept exactly when its name matches at least one
		// include pattern; an empty include list therefore drops every artifact.
		return new ArtifactIncludeExcludePatterns(includedNamesPatterns, CollectionUtils.emptyList());
	}

	/** Creates a data structure with including and excluding patterns. Can be an empty list if unsure. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedNamesAndExcludedPathsPatterns(
			@NonNull List<String> includedNamesPatterns, @NonNull List<String> excludedPathsPatterns) {
		return new ArtifactIncludeExcludePatterns(includedNamesPatterns, excludedPathsPatterns);
	}

	/** Creates a data structure that includes all names and excludes no paths. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithDefaultPatterns() {
		return createWithExcludedPathsPatterns(CollectionUtils.emptyList());
	}

	/**
	 * Patterns are converted to regular expressions once here, so each filter call only runs
	 * matchers; a null list fails fast instead of on first use.
	 */
	private ArtifactIncludeExcludePatterns(List<String> includedNamesPatterns, List<String> excludedPathsPatterns) {
		Objects.requireNonNull(includedNamesPatterns);
		Objects.requireNonNull(excludedPathsPatterns);
		this.includedNamesPatterns = CollectionUtils.map(includedNamesPatterns,
				pattern -> AntPatternUtils.convertPattern(pattern, false));
		this.excludedPathsPatterns = CollectionUtils.map(excludedPathsPatterns,
				pattern -> AntPatternUtils.convertPattern(pattern, false));
	}

	/** Filters artifacts based on their included names and excluded paths. */
	public @NonNull List<ArtifactStoreItemData> filterArtifacts(@NonNull List<ArtifactStoreItemData> artifacts) {
		return CollectionUtils.filter(artifacts, this::matchesIncludesAndExcludes);
	}

	/** Checks if the provided {@link ArtifactStoreItemData} matches all configured included names and excluded paths. */
	private boolean matchesIncludesAndExcludes(ArtifactStoreItemData item) {
		// Excludes win over includes: an item whose name is included is still dropped when its
		// full path matches any exclude pattern.
		return isIncluded(item) && !isExcluded(item);
	}

	/** For includes, only the name of the item is considered, not its full path. */
	private boolean isIncluded(ArtifactStoreItemData item) {
		return includedNamesPatterns.stream().anyMatch(includePattern -> includePattern.matcher(item.name).matches());
	}

	/**
	 * Exclude patterns see "path/name", so a pattern must cover the directory part as well as the
	 * name to match.
	 */
	private boolean isExcluded(ArtifactStoreItemData item) {
		return excludedPathsPatterns.stream()
				.anyMatch(excludePattern -> excludePattern.matcher(item.getFullPath()).matches());
	}

}
