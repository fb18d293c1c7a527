/*
 * Prefixes the unified diff with Git's rename header when the file was moved; every other change
 * type gets the unified diff unchanged, and the unified formatter produces all hunk text.
 */
package com.melnevo.index.ai.merge_request.diff_formatting;

import com.melnevo.index.merge_request.diff.FileDiffResult;
import com.melnevo.index.repository.history.EElementHistoryChangeType;

import org.jspecify.annotations.NullMarked;

/** An implementation of {@link IFileDiffFormatter} which generates a Git-like diff. */
@NullMarked
public class GitLikeFileDiffFormatter implements IFileDiffFormatter {

	@SuppressWarnings("noformat")
	private static final String RENAME_HEADER_TEMPLATE =
			  "rename from %s\n"
			+ "rename to %s\n";

	private final UnifiedFormatFileDiffFormatter unifiedFormatFileDiffFormatter = new UnifiedFormatFileDiffFormatter();

	@Override
	public String formatDiff(FileDiffResult diff, int contextSize) {
		String resultPrefix = "";
		if (diff.changeType() == EElementHistoryChangeType.MOVE) {
			// Each header line ends in a newline, so the unified output that follows starts on its
			// own line.
			resultPrefix = RENAME_HEADER_TEMPLATE.formatted(diff.oldFileName(), diff.currentFileName());
		}
		return resultPrefix + unifiedFormatFileDiffFormatter.formatDiff(diff, contextSize);
	}

}
