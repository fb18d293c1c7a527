/*
 * Turns the findings recorded as added in the merge request delta into a bulleted list, one line
 * per finding, joined by newlines. It fails when the delta has no finding churn data, and it
 * returns a fixed sentence when the list of added findings is empty.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expander for the added findings macro.
 * <p>
 * Expands to the list of findings added in the merge request, formatted as a bulleted list.
 */
@NullMarked
public class AddedFindingsExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		MergeRequestDeltaIndex.MergeRequestDelta delta = context.getMergeRequestDelta();

		// A null churn list is treated as an error, which keeps it apart from the empty-list case
		// below.
		if (delta.findingChurnList == null) {
			throw new MacroExpansionException(
					"Finding analysis data is not available for this merge request.");
		}

		List<TrackedFinding> addedFindings = delta.findingChurnList.getAddedFindings();

		if (addedFindings.isEmpty()) {
			return "No findings were added in this merge request.";
		}

		return addedFindings.stream()
				.map(AddedFindingsExpander::formatFinding)
				.collect(Collectors.joining("\n"));
	}

	private static String formatFinding(TrackedFinding finding) {
		String location = finding.getLocation().toLocationString();
		String message = finding.getMessage();
		// A finding with location string L and message M becomes the line "- L: M".
		return "- " + location + ": " + message;
	}
}
