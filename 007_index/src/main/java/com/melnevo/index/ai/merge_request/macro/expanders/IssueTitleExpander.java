package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expands to the title (subject) of the issue linked to the merge request.
 * Requires an issue link to be present on the merge request.
 */
@NullMarked
public class IssueTitleExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		// Unlike the description expander, a missing issue link is an error here rather than a
		// fallback text.
		MelnevoIssue issue = context.getFirstLinkedIssue().orElseThrow(() ->
				new MacroExpansionException("No linked issue found for the merge request.")
		);
		// The subject is wrapped in double quotes so it reads as a quoted string inside the
		// prompt. Quotes within the subject are not escaped.
		return "\"" + issue.getSubject() + "\"";
	}
}
