package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.MergeRequest;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expander for the merge request title macro.
 * <p>
 * Expands to the title of the merge request.
 */
@NullMarked
public class TitleExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		MergeRequest mergeRequest = context.getMergeRequest();
		// The title is wrapped in double quotes, matching the issue title expander. Inner quotes
		// are not escaped.
		return "\"" + mergeRequest.getTitle() + "\"";
	}
}
