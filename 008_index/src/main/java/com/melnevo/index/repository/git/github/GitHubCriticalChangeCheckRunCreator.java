/*
 * Turns each critical change of a merge request into a CheckRunBuilder that has not yet been
 * executed. Each builder has a neutral conclusion, a title, a details text and a markdown badge,
 * and is tied to the source head revision. It returns an empty list when badges are disabled or
 * when there are no critical changes.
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

/**
 * Generates critical change check runs based on {@link CheckRunBuilder}.
 */
@NullMarked
public class GitHubCriticalChangeCheckRunCreator {

	/**
	 * Creates a {@link CheckRunBuilder} for a GitHub check run for each critical change. The builders must still be
	 * executed.
	 */
	public static List<CheckRunBuilder> initCriticalChangeCheckRuns(String contextIdentifier,
																	MergeRequestAnnotationInput input,
																	CommitVotingTriggerBase.SchedulingParameters schedulingParams) {
		// Disabled badges produce no check runs at all, even if critical changes exist.
		if (!input.isCriticalChangeBadgesEnabled) {
			return Collections.emptyList();
		}

		// A null criticalChangeInfo is treated the same as an empty list of changes.
		if (input.criticalChangeInfo == null || input.criticalChangeInfo.criticalChanges().isEmpty()) {
			return Collections.emptyList();
		}

		List<CheckRunBuilder> criticalChangeCheckRuns = new ArrayList<>();
		// Every run is attached to the pull request's source head commit, so they appear on its
		// latest revision.
		String revision = input.mergeRequest.sourceHead;
		// The details link is the same for every change, so it is built once before the loop.
		String mergeRequestDetailsLink = input.createMergeRequestDetailsLink(schedulingParams.linkProvider());
		for (MergeRequestCriticalChange criticalChange : input.criticalChangeInfo.criticalChanges()) {
			// Each change is combined with the merge base to derive its badge configuration, title
			// and details.
			CriticalChangeAnnotationInfo annotationInfo =
					new CriticalChangeAnnotationInfo(criticalChange, input.mergeBase.getMergeBase());

			String markdownBadge = input.buildCriticalChangeBadgeAsMarkdown(
					annotationInfo.getBadgeConfiguration(),
					schedulingParams.linkProvider());
			CheckRunBuilder checkRunBuilder =
					CheckRun.builder(annotationInfo.getBadgeConfiguration(), contextIdentifier, revision,
									mergeRequestDetailsLink)
							.withConclusion(CheckRun.Conclusion.NEUTRAL)
							.withOutputTitle(annotationInfo.getTitle())
							.withOutputText(annotationInfo.createAnnotationDetails(
									schedulingParams.linkProvider(),
									64000))
							.withMarkdownBadge(markdownBadge);
			criticalChangeCheckRuns.add(checkRunBuilder);
		}

		return criticalChangeCheckRuns;
	}
}
