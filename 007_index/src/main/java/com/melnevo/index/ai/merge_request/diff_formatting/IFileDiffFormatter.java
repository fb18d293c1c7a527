package com.melnevo.index.ai.merge_request.diff_formatting;

import com.melnevo.index.merge_request.diff.FileDiffResult;

/** Interface to specify how a diff is to be formatted given a {@link FileDiffResult}. */
public interface IFileDiffFormatter {

	/**
	 * Creates a textual diff representation for the provided file diff with the specified number of context lines.
	 *
	 * @param diff
	 * 		the {@link FileDiffResult} representing a file diff
	 * @param contextLines
	 * 		the number of context lines before and after a change
	 */
	String formatDiff(FileDiffResult diff, int contextLines);
}
