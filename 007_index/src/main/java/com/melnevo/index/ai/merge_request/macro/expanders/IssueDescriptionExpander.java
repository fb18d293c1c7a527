package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expands to the description of the issue linked to the merge request.
 * Falls back to a default text if no issue is linked or its description is blank.
 */
@NullMarked
public class IssueDescriptionExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		// An empty optional and a blank description both fall back to the default text. The blank
		// case works because mapping to null empties the optional.
		return context.getFirstLinkedIssue()
				.map(IssueDescriptionExpander::extractDescription)
				.orElse("No issue description provided.");
	}

	private static @Nullable String extractDescription(MelnevoIssue issue) {
		String description = issue.getDescription();
		// Returning null instead of the blank text makes the optional's orElse fallback apply.
		return !description.isBlank() ? description : null;
	}
}
