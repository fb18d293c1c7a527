/*
 * Lists the findings recorded as added in the merge request delta from the context, one "-
 * location: message" line per finding, joined by newlines. Missing churn data is an error, while
 * an empty added list yields a fixed sentence instead.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @AddedFindings} macros by listing all findings added in the merge request.
 */
public class AddedFindingsExpander extends MacroExpanderBase {

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        MergeRequestDeltaIndex.MergeRequestDelta delta = context.getMergeRequestDelta();

        // Checked before any other access, so a null churn list becomes a macro error rather than
        // a NullPointerException on the next call.
        if (delta.findingChurnList() == null) {
            throw new MacroExpansionException("Finding analysis data is not available for this merge request.");
        }

        List<TrackedFinding> addedFindings = delta.findingChurnList().getAddedFindings();

        if (addedFindings.isEmpty()) {
            return "No findings were added in this merge request.";
        }

        return addedFindings
            .stream()
            .map(AddedFindingsExpander::formatFinding)
            .collect(Collectors.joining("\n"));
    }

    /**
     * Example: a finding whose location string is X and whose message is M becomes "- X: M".
     */
    private static String formatFinding(TrackedFinding finding) {
        String location = finding.getLocation().toLocationString();
        String message = finding.getMessage();
        return "- " + location + ": " + message;
    }
}
