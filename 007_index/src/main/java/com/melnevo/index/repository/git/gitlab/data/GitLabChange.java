package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Suppliers;
import com.melnevo.index.repository.git.gitlab.GitLabUtils;

import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Representation of a single file diff as contained in the JSON representation
 * from GitLab.
 */
public class GitLabChange {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String OLD_PATH_PROPERTY_NAME = "old_path";
	private static final String NEW_PATH_PROPERTY_NAME = "new_path";
	private static final String DIFF_PROPERTY_NAME = "diff";

	/**
	 * old path.
	 */
	@JsonProperty(OLD_PATH_PROPERTY_NAME)
	private final String oldPath;
	/**
	 * The path in the Git repository.
	 */
	@JsonProperty(NEW_PATH_PROPERTY_NAME)
	private String newPath;
	/**
	 * Unified text diff as given by Git.
	 */
	@JsonProperty(DIFF_PROPERTY_NAME)
	private String diff;
	/** Maps line numbers of the new file to line numbers of the old file */
	private final Supplier<TreeMap<Integer, Integer>> parallelLinesMapSupplier;

	@JsonCreator
	public GitLabChange(@JsonProperty(OLD_PATH_PROPERTY_NAME) String oldPath,
						@JsonProperty(NEW_PATH_PROPERTY_NAME) String newPath,
						@JsonProperty(DIFF_PROPERTY_NAME) String diff) {
		// Memoized so the diff is parsed at most once, on first lookup, and never for changes
		// whose lines are not queried.
		this(oldPath, newPath, diff, Suppliers.memoize(() -> GitLabUtils.buildParallelLineMap(diff)));
	}

	/** Constructor for unit tests. */
	@VisibleForTesting
	/* package */ GitLabChange(String oldPath, String newPath, String diff,
								Supplier<TreeMap<Integer, Integer>> parallelLinesMapSupplier) {
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.diff = diff;
		this.parallelLinesMapSupplier = parallelLinesMapSupplier;
	}

	/**
	 * Returns the line number of the old file which is parallel to the given line
	 * line number of the new file, or null if either the given line is invalid or
	 * the lines is new. Lines after the actual change virtually do not change,
	 * thus are always parallel of the same offset as the last line in the diff.
	 */
	public @Nullable Integer getOldLine(int newLine) {
		TreeMap<Integer, Integer> parallelLinesMap = parallelLinesMapSupplier.get();

		// An empty map leaves no anchor to extrapolate from, so every line is reported as unknown.
		if (parallelLinesMap.isEmpty()) {
			LOGGER.warn("Computed empty parallel lines map for new line {} in '{}'.", newLine, this);
			return null;
		}

		int largestNewLine = parallelLinesMap.lastKey();
		if (newLine > largestNewLine) {
			// line is not in diff, lines outside the diff are assumed to be parallel to the
			// full offset of the lines within the diff where the previous line was changed.
			Integer largestOldLine = parallelLinesMap.get(largestNewLine);
			CCSMAssert.isNotNull(largestOldLine,
					() -> "Could not find largest old line for largest new line %s (original new line %s) in '%s'. ".formatted(
							largestNewLine, newLine, this) + "This should never happen, since we always access the last key.");
			// Beyond the diff the offset stays fixed, e.g. last entry new 50 to old 47 gives new
			// line 60 mapped to old 57.
			return largestOldLine + (newLine - largestNewLine);
		} else {
			// Null here means the line was added or lies between mapped entries.
			return parallelLinesMap.get(newLine);
		}
	}

	public boolean isDiffEmpty() {
		// Throws if the diff property was absent or null in the JSON.
		return diff.isEmpty();
	}

	public boolean isDiffForBinaryFile() {
		// Binary diffs carry no hunks, so no line mapping can be built from them.
		return !isDiffEmpty() && diff.startsWith("Binary files");
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	@Override
	public String toString() {
		// Calling this forces the memoized line map to be built, including when it appears in log
		// messages.
		return "GitLabChange[ oldPath='%s', newPath='%s', diff='%s', parallelLinesMap=%s ]".formatted(oldPath, newPath,
				diff, parallelLinesMapSupplier.get());
	}
}
