/*
 * Builds the code-changes text by diffing the merge base against the source branch head through
 * the project storage system. Each file diff is formatted with line numbers and CONTEXT_SIZE lines
 * of context, and the file diffs are joined with blank lines. A StorageException becomes a
 * MacroExpansionException, and an empty result is rejected as meaning that no analyzed file
 * changed.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.diff_formatting.LineNumberedFileDiffFormatter;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.diff.MergeRequestDiffResult;
import com.melnevo.index.merge_request.diff.MergeRequestDiffer;
import com.melnevo.index.repository.MergeBaseInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Macro expander for code changes.
 * <p>
 * Description: Computes the diff between the merge base and the source branch HEAD,
 * including a few lines of context around each change.
 */
@NullMarked
public class ChangesExpander extends MacroExpanderBase {

	/**
	 * The number of unchanged lines that the formatter shows around each change.
	 */
	private final static int CONTEXT_SIZE = 5;

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		String diff = computeFormattedDiff(context);

		// An empty string arises, for example, when the diff result has no file diffs, because
		// joining an empty list yields an empty string. Expansion then fails instead of returning
		// an empty diff.
		if (diff.isEmpty()) {
			throw new MacroExpansionException(
					"A review cannot be performed because no files analyzed by Melnevo have been changed in this merge request.");
		}

		return diff;
	}

	private static String computeFormattedDiff(MacroExpansionContext context) throws MacroExpansionException {
		try {
			MergeBaseInfo mergeBase = context.getMergeBase();
			CommitDescriptor sourceHead = context.getSourceHeadCommit();

			MergeRequestDiffer differ = new MergeRequestDiffer(context.getProjectStorageSystem());
			MergeRequestDiffResult diffResult = differ.computeMergeRequestDiff(mergeBase, sourceHead);

			return formatMergeRequestDiff(diffResult);
		} catch (StorageException e) {
			throw new MacroExpansionException("Failed to compute merge request diff", e);
		}
	}

	private static String formatMergeRequestDiff(MergeRequestDiffResult diff) {
		// Each file diff gets a fresh formatter. Two file diffs A and B produce A, an empty line,
		// then B.
		return String.join("\n\n",
				diff
						.fileDiffs()
						.stream()
						.map(fileDiff -> new LineNumberedFileDiffFormatter().formatDiff(fileDiff, CONTEXT_SIZE))
						.toList()
		);
	}
}
