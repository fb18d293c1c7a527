package com.melnevo.index.issues.jira.voting;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;

/**
 * What the Jira issue update writes into one issue: the issue's finding churn and its test gap ratio (the ratio and
 * whether it was computed from the configured TGA branch). Each is empty when its category is not enabled.
 *
 * @param issueId
 *            the issue
 * @param findingChurnList
 *            the finding churn of the issue, if the findings category is enabled
 * @param issueTgaRatio
 *            the test gap ratio of the issue, if the test gap category is enabled
 */
record JiraVotingInput(MelnevoIssueId issueId, Optional<FindingChurnList> findingChurnList,
		Optional<Pair<Double, Boolean>> issueTgaRatio) {

	/** Returns whether there is nothing to write into the issue, i.e. neither churn nor test gap ratio. */
	public boolean isEmpty() {
		return findingChurnList.isEmpty() && issueTgaRatio.isEmpty();
	}
}
