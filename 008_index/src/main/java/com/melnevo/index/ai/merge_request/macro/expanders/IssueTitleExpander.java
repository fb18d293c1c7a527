/*
 * Returns the subject of the first linked issue wrapped in double quotes, or "<UNKNOWN>" when the
 * context has no linked issue; the parameter is ignored.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.wia.MelnevoIssue;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Expands {@code @IssueTitle} macros to the issue title.
 */
public class IssueTitleExpander extends MacroExpanderBase {

    @Override
    public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
        Optional<MelnevoIssue> issue = context.getFirstLinkedIssue();
        // A subject Fix login becomes "Fix login", with the quotes included.
        return issue.map(melnevoIssue -> '"' + melnevoIssue.getSubject() + '"').orElse("<UNKNOWN>");
    }
}
