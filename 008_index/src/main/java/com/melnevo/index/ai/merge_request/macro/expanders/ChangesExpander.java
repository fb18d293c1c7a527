/*
 * Computes the diff between the merge base and the source head commit held by the context, and
 * renders it as text for the prompt. computeFormattedDiff opens a MergeRequestDiffer on the
 * project storage, formatMergeRequestDiff renders each file diff with a line-numbered formatter,
 * and expand rejects an empty result. Storage failures surface as macro errors.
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
import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @Changes} macros by computing a diff between the merge-base and the source HEAD.
 */
public class ChangesExpander extends MacroExpanderBase {

    /**
     * Context size handed to the formatter for every file diff.
     */
    private static final int CONTEXT_SIZE = 5;

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        String diff = computeFormattedDiff(context);

        // An empty string arises when the diff has no file diffs, since joining an empty list
        // gives ""; that case aborts expansion.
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
            // Wrapping means callers see a MacroExpansionException, with the storage error kept as
            // its cause.
            throw new MacroExpansionException("Failed to compute merge request diff", e);
        }
    }

    private static String formatMergeRequestDiff(MergeRequestDiffResult diff) {
        return String.join("\n\n", diff.fileDiffs().stream().map(
                        fileDiff -> new LineNumberedFileDiffFormatter().formatDiff(fileDiff, CONTEXT_SIZE))
                .toList());
    }
}
