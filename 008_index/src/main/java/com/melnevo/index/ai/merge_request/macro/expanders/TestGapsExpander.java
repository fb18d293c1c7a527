/*
 * Reports the untested methods of the merge request for the prompt. checkPreconditions refuses to
 * run until the build pipeline is complete. expand then loads test gap data for the source head
 * against the merge base, and formatUntestedMethods groups the untested-change and
 * untested-addition methods under separate headings. Storage failures and a missing branch point
 * are both wrapped as macro errors, and an empty untested list yields a fixed sentence.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @TestGaps} macros to summary of untested methods.
 */
public class TestGapsExpander extends MacroExpanderBase {

    @Override
    public void checkPreconditions(MacroExpansionContext context) throws MacroExpansionException {
        // Test gaps are only analyzed once the build pipeline is complete.
        if (!context.getMergeRequest().buildPipelineInfo.isBuildComplete()) {
            throw new MacroExpansionException(
                    "Test gap analysis cannot be performed while the build pipeline is incomplete. Please wait for all relevant build jobs to complete.");
        }
    }

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        MergeRequestTestGapInfo testGapInfo = loadTestGapInfo(context);
        List<AssessedTgaData.AssessedMethodData> assessedMethods = testGapInfo.untestedMethods();

        if (assessedMethods.isEmpty()) {
            return "No test gaps were detected in this merge request.";
        }

        return formatUntestedMethods(assessedMethods);
    }

    private static String formatUntestedMethods(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
        // Methods in any other state are left out, so a non-empty list with neither state yields
        // an empty string.
        List<AssessedTgaData.AssessedMethodData> changedMethods = assessedMethods.stream()
                .filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_CHANGE).toList();
        List<AssessedTgaData.AssessedMethodData> addedMethods = assessedMethods.stream()
                .filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_ADDITION)
                .toList();

        StringBuilder result = new StringBuilder();

        if (!changedMethods.isEmpty()) {
            result.append("Untested changed methods:\n");
            changedMethods.forEach(m -> result.append("- ").append(formatMethod(m)).append("\n"));
        }

        if (!addedMethods.isEmpty()) {
            // The blank line only separates the two sections, so it is added only when the changed
            // section was written first.
            if (!result.isEmpty()) {
                result.append("\n");
            }
            result.append("Untested added methods:\n");
            addedMethods.forEach(m -> result.append("- ").append(formatMethod(m)).append("\n"));
        }

        // Removes the newline left after the last bullet. Example: one changed and one added
        // method, formatted as A and B, give "Untested changed methods:\n- A\n\nUntested added
        // methods:\n- B".
        return result.toString().stripTrailing();
    }

    private static MergeRequestTestGapInfo loadTestGapInfo(MacroExpansionContext context)
            throws MacroExpansionException {
        try {
            CommitDescriptor sourceCommit = context.getSourceHeadCommit();
            MergeBaseInfo mergeBase = context.getMergeBase();

            // Test gaps are computed from the source head commit against the merge base, the same
            // two context values the Changes macro diffs.
            return TgaRequestUtils.calculateTestGapsForMergeRequest(sourceCommit, context.getMergeRequestIdentifier(),
                    mergeBase, context.getIndexLayer(), context.getProjectId());
        } catch (StorageException e) {
            throw new MacroExpansionException("Failed to load test gap information", e);
        } catch (BranchPointNotFoundException e) {
            // A missing branch point gets its own message naming the merge request identifier,
            // with the original exception kept as the cause.
            throw new MacroExpansionException("Could not calculate test gaps for merge request "
                    + context.getMergeRequestIdentifier() + " due to missing branch point", e);
        }
    }

    /**
     * Produces "path: name" from the location's uniform path; for example, method run in
     * src/A.java becomes "src/A.java: run".
     */
    private static String formatMethod(AssessedTgaData.AssessedMethodData method) {
        String path = method.getLocation().getUniformPath().toString();
        String methodName = method.getMethodName();
        return path + ": " + methodName;
    }
}
