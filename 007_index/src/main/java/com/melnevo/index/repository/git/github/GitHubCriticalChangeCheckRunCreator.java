/*
 * Turns the critical changes recorded on a merge request annotation input into GitHub check run
 * builders, one per change. Every builder targets the merge request's source head. Callers get
 * builders back, not finished check runs.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChange;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.voting_info.CriticalChangeAnnotationInfo;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class GitHubCriticalChangeCheckRunCreator {

	public static List<CheckRunBuilder> initCriticalChangeCheckRuns(
			String contextIdentifier,
			MergeRequestAnnotationInput input,
			CommitVotingTriggerBase.SchedulingParameters schedulingParams
	) {
		// A missing critical change info and an empty change list both return an empty immutable
		// list, never null.
		if (input.criticalChangeInfo == null || input.criticalChangeInfo.criticalChanges().isEmpty()) {
			return Collections.emptyList();
		}

		List<CheckRunBuilder> criticalChangeCheckRuns = new ArrayList<>();
		String revision = input.mergeRequest.sourceHead;
		// The revision and details link are the same for every change, so they are computed once
		// before the loop.
		String mergeRequestDetailsLink = input.createMergeRequestDetailsLink(schedulingParams.linkProvider());
		for (MergeRequestCriticalChange criticalChange : input.criticalChangeInfo.criticalChanges()) {
			// Each change is paired with the merge base. Its badge configuration then feeds both
			// the markdown badge and the builder.
			CriticalChangeAnnotationInfo criticalChangeInfo = new CriticalChangeAnnotationInfo(criticalChange,
					input.mergeBase.getMergeBase());
			String markdownBadge = input.buildCriticalChangeBadgeAsMarkdown(criticalChangeInfo.getBadgeConfiguration(),
					schedulingParams.linkProvider());

			CheckRunBuilder checkRunBuilder =
					CheckRun.builder(criticalChangeInfo.getBadgeConfiguration(), contextIdentifier, revision,
									mergeRequestDetailsLink)
							.withConclusion(CheckRun.Conclusion.NEUTRAL)
							.withOutputTitle(criticalChangeInfo.getTitle())
							.withOutputText(criticalChangeInfo.createAnnotationDetails(schedulingParams.linkProvider(),
									64000))
							.withMarkdownBadge(markdownBadge);
			// Builders keep the order of the input changes.
			criticalChangeCheckRuns.add(checkRunBuilder);
		}

		return criticalChangeCheckRuns;
	}
}
