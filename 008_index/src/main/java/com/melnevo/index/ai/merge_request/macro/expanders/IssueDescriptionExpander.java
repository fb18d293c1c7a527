/*
 * Returns the description of the first linked issue, falling back to a fixed sentence when no
 * issue is linked or its description is blank.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @IssueDescription} macros to issue description.
 */
public class IssueDescriptionExpander extends MacroExpanderBase {

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        return context.getFirstLinkedIssue()
            .map(IssueDescriptionExpander::extractDescription)
            .orElse("No issue description provided.");
    }

    /**
     * Returning null for a blank description makes Optional.map yield an empty Optional, so the
     * orElse fallback covers both cases.
     */
    private static @Nullable String extractDescription(MelnevoIssue issue) {
        String description = issue.getDescription();
        return !description.isBlank() ? description : null;
    }
}
