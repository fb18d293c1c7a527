package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/** Everything related to the validation result values used for both voting and PR comments annotations */
public class FindingsVotingInfo extends VotingInfoWithSeverityLevelsBase<TrackedFinding> {

	/**
	 * Red findings always count against the vote; yellow findings count only when
	 * ignoreYellowFindingsForVoting is false.
	 */
	public FindingsVotingInfo(List<TrackedFinding> redFindings, List<TrackedFinding> yellowFindings,
							  boolean ignoreYellowFindingsForVoting) {
		super(redFindings, yellowFindings, ignoreYellowFindingsForVoting);
	}

	@Override
	protected String itemName() {
		// The base class strips the "new " prefix and appends "s" for the combined section title,
		// giving "Findings", and appends "s" alone for the empty text, giving "No new findings".
		return "new finding";
	}

	@Override
	protected String redItemName() {
		return "new critical finding";
	}

	@Override
	protected String redItemsSectionTitle() {
		return "Critical findings";
	}

	@Override
	protected String yellowItemName() {
		return "other new finding";
	}

	@Override
	protected String yellowItemsSectionTitle() {
		return "Non-critical findings";
	}

	@Override
	protected String descriptionPrefix() {
		return "This pull request would introduce ";
	}

	@Override
	protected String createDetailsLine(TrackedFinding finding, MelnevoCommitLinkProvider linkProvider) {
		// The start line comes from the text region of the location, so the line reads e.g. "*
		// path#12: message [(view in Melnevo)](link)".
		return "* %s#%s: %s [(view in Melnevo)](%s)\n".formatted(finding.getLocation().getUniformPath(),
				CcpCommentUtils.toTextRegionLocation(finding.getLocation()).getRawStartLine(), finding.getMessage(),
				linkProvider.createFindingsDetailLink(finding.getId()));
	}
}
