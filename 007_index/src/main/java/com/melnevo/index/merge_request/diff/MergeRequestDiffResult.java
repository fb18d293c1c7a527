/*
 * Groups the per-file diffs of every file that one merge request changes.
 */
package com.melnevo.index.merge_request.diff;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record MergeRequestDiffResult(
		List<FileDiffResult> fileDiffs
) {
}
