/*
 * Holds one file's diff: the paths and lines of both versions, the kind of change and the line
 * diff.
 */
package com.melnevo.index.merge_request.diff;

import com.melnevo.index.repository.history.EElementHistoryChangeType;

import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A path is null where that side has no version of the file.
 */
@NullMarked
public record FileDiffResult(
		@Nullable String oldFileName,
		@Nullable String currentFileName,
		List<String> oldLines,
		List<String> newLines,
		EElementHistoryChangeType changeType,
		DiffDescription diff
) {
}
