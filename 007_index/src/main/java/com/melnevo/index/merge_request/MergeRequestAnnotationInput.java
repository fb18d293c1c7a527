/*
 * Collects everything needed to annotate a merge request (finding deltas, test gap and coverage
 * data, metric threshold results, commit alerts, impacted specification items and the commit and
 * merge base data) and renders it as Markdown badges for a merge request description or comment.
 * Feature flags are fixed at construction, either read from the connector configuration or passed
 * directly, and they decide which badges are rendered and which added findings count for votes and
 * for line comments. Every badge except the Bitbucket Cloud list variant is a linked image built
 * by appendMarkdownImage, and all badges link to the merge request details page.
 */
package com.melnevo.index.merge_request;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.IVotingInput;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper for all the input needed by the merge annotation interface.
 */
public class MergeRequestAnnotationInput implements IVotingInput {

	/** The maximum number of metric badges per line */
	private static final int METRIC_BADGES_PER_LINE_LIMIT = 3;

	/** The findings added by this merge request. */
	public final FindingDelta findingsDelta;

	/** The filtered findings to return */
	private final FindingDelta relevantFindingsDelta;

	/** Whether to ignore yellow findings for the merge vote */
	public final boolean ignoreYellowFindingsForVotes;

	/** Whether to ignore yellow findings for merge request line comments */
	private final boolean ignoreYellowFindingsForComments;

	/** Whether to make and show the findings badge in the comment */
	private final boolean isFindingsBadgeEnabled;

	/** Whether to make and show a test gap badge in the comment */
	private final boolean isTestGapBadgeEnabled;

	/** Whether to make and show a metric threshold badges in the comment */
	private final boolean isMetricThresholdBadgesEnabled;

	/** The merge request source and target commits */
	public final CommitDescriptor sourceCommit, targetCommit;

	/** The merge base info */
	public final MergeBaseInfo mergeBase;

	/** The merge request */
	public final MergeRequest mergeRequest;

	/** The requirements impacted by a merge request. */
	public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

	/** Holds the information about the found tests and covered artifacts during the merge request analysis */
	public final @Nullable MergeRequestTestGapInfo testGapInfo;

	/** Holds the information about the different test coverage states of an merge request */
	public final @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo;

	/** Holds the information about the metric groups and metrics concerning threshold checks of an merge request */
	public final MergeRequestMetricThresholdsInfo metricThresholdsInfo;

	/** The commit alerts (one element per commit of that merge request) */
	public final List<CommitAlerts> commitAlerts;

	/** The type of the connector for this merge request */
	private final String connectorType;

	/** The total number of commit alerts from all commits */
	private final int totalCommitAlertsFromAllCommits;

	/**
	 * Reads the five feature flags from the connector through CcpIntegrationFeatureEnablements and
	 * takes the connector type string, then splits the pair into the per-commit alert list (first)
	 * and the total alert count (second) before delegating to the full constructor. The metric
	 * badge flag is on when any metric badge is enabled for the connector.
	 */
	public MergeRequestAnnotationInput(FindingDelta findingsDelta, FindingDelta relevantFindingsDelta,
			ConnectorConfiguration connector,
			CommitDescriptor sourceCommitDescriptor, CommitDescriptor targetCommitDescriptor, MergeBaseInfo mergeBase,
			MergeRequest mergeRequest, ImpactedSpecItemsDelta impactedSpecItemsDelta,
			@Nullable MergeRequestTestGapInfo testGapInfo, @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo,
			Pair<List<CommitAlerts>, Integer> commitAlertsAndTotalCommitAlerts,
			MergeRequestMetricThresholdsInfo metricThresholdsInfo) {
		this(findingsDelta, relevantFindingsDelta,
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(connector),
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForCommentsEnabled(connector),
				CcpIntegrationFeatureEnablements.isFindingsBadgeEnabled(connector),
				CcpIntegrationFeatureEnablements.isTestGapBadgeEnabled(connector),
				CcpIntegrationFeatureEnablements.isAnyMetricBadgeEnabled(connector),
				sourceCommitDescriptor, targetCommitDescriptor, mergeBase, mergeRequest, impactedSpecItemsDelta,
				testGapInfo, testCoverageDeltaInfo, metricThresholdsInfo, connector.getType(),
				commitAlertsAndTotalCommitAlerts.getFirst(), commitAlertsAndTotalCommitAlerts.getSecond());
	}

	public MergeRequestAnnotationInput(FindingDelta findingsDelta, FindingDelta relevantFindingsDelta,
			boolean ignoreYellowFindingsForVotes, boolean ignoreYellowFindingsForComments,
			boolean isFindingsBadgeEnabled, boolean isTestGapBadgeEnabled, boolean isMetricThresholdBadgesEnabled,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit, MergeBaseInfo mergeBase,
			MergeRequest mergeRequest, ImpactedSpecItemsDelta impactedSpecItemsDelta,
			@Nullable MergeRequestTestGapInfo testGapInfo, @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo,
			@Nullable MergeRequestMetricThresholdsInfo metricThresholdsInfo,
			String connectorType, List<CommitAlerts> commitAlerts,
			int totalCommitAlertsFromAllCommits) {
		// Each argument is stored as given, with no null checks or defensive copies; testGapInfo,
		// testCoverageDeltaInfo and commitAlerts may be null, and the badge builders check that
		// before use.
		this.findingsDelta = findingsDelta;
		this.relevantFindingsDelta = relevantFindingsDelta;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.isFindingsBadgeEnabled = isFindingsBadgeEnabled;
		this.isTestGapBadgeEnabled = isTestGapBadgeEnabled;
		this.isMetricThresholdBadgesEnabled = isMetricThresholdBadgesEnabled;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedSpecItemsDelta = impactedSpecItemsDelta;
		this.testGapInfo = testGapInfo;
		this.testCoverageDeltaInfo = testCoverageDeltaInfo;
		this.metricThresholdsInfo = metricThresholdsInfo;
		this.commitAlerts = commitAlerts;
		this.connectorType = connectorType;
		this.totalCommitAlertsFromAllCommits = totalCommitAlertsFromAllCommits;

	}

	public List<TrackedFinding> getAddedFindings() {
		// Reads from relevantFindingsDelta rather than findingsDelta and ignores both
		// yellow-finding flags, so the result may include yellow findings; wrapping it in a new
		// ArrayList lets the caller modify the result without touching the delta.
		return new ArrayList<>(relevantFindingsDelta.getAddedFindings());
	}

	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * Shared by the voting and line-comment getters, which differ only in the flag they pass. With
	 * the flag set, only findings assessed RED are kept, so yellow findings and any other
	 * assessment are dropped; without it, the delta's own list is returned without wrapping.
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		var relevantAddedFindings = relevantFindingsDelta.getAddedFindings();
		if (ignoreYellowFindings) {
			return CollectionUtils.filter(relevantAddedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		} else {
			return relevantAddedFindings;
		}
	}

	/**
	 * Builds a list of badges concerning to the current merge request type.
	 *
	 * @param linkProvider Link provider for creating urls for findings, test gaps and the melnevo logo.
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider,
			boolean showRequirementsBadge, boolean includeTestGapBadge, boolean shouldAppendSizeValues, boolean omitTitle) {
		StringBuilder badges = new StringBuilder();
		// The same merge request details link is the click target for every badge appended below.
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);

		// Badges are appended in a fixed order: logo, findings, commit alerts, test gap,
		// requirements, then metric sections. Each append method checks its own flags, so a
		// disabled badge simply leaves nothing in the builder.
		appendMelnevoLogo(badges, linkProvider, linkText, shouldAppendSizeValues);
		appendFindingsBadge(badges, linkProvider, linkText, shouldAppendSizeValues);
		appendCommitAlertsBadge(badges, linkProvider, linkText, shouldAppendSizeValues);
		// The caller's parameter is only a first gate: appendTestGapBadge also needs testGapInfo
		// to be non-null and the test gap badge feature to be enabled.
		if (includeTestGapBadge) {
			appendTestGapBadge(badges, linkProvider, linkText, shouldAppendSizeValues);
		}
		// Unlike the other badges, the requirements badge depends only on this parameter, not on a
		// stored feature flag. Its alt text and image URL both use the number of impacted
		// specification items.
		if (showRequirementsBadge) {
			String base64AltText = getAltText(impactedSpecItemsDelta);
			String requirementsUrl = linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size());
			appendMarkdownImage(badges, base64AltText, requirementsUrl, linkText, shouldAppendSizeValues);
		}
		// This path reads metricThresholdsInfo without a null check.
		if (isMetricThresholdBadgesEnabled) {
			appendMetricBadgesSection(linkProvider, shouldAppendSizeValues, omitTitle, badges, linkText);
		}

		return badges.toString();
	}

	/**
	 * Builds a test gap badge to the current merge request.
	 *
	 * @param linkProvider Link provider for creating urls for test gaps and the melnevo logo.
	 */
	public String buildTestGapBadgeAsMarkdown(MelnevoProjectLinkProvider linkProvider, boolean shouldAppendSizeValues) {
		StringBuilder badges = new StringBuilder();
		// The result is the logo alone when test gap data is missing or the test gap badge is
		// disabled, because appendTestGapBadge still applies its own checks.
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		appendMelnevoLogo(badges, linkProvider, linkText, shouldAppendSizeValues);
		appendTestGapBadge(badges, linkProvider, linkText, shouldAppendSizeValues);

		return badges.toString();
	}

	private void appendMetricBadgesSection(MelnevoProjectLinkProvider linkProvider,
			boolean shouldAppendSizeValues, boolean omitTitle, StringBuilder badges, String linkText) {
		// Metric groups come first, then individual metrics. Each set is its own section, with its
		// own line breaking and its own count towards the per-line limit.
		appendMetricBadgesSection(metricThresholdsInfo.evaluatedMetricGroups(), linkProvider, shouldAppendSizeValues,
				omitTitle, badges, linkText);
		appendMetricBadgesSection(metricThresholdsInfo.evaluatedMetrics(), linkProvider, shouldAppendSizeValues,
				omitTitle, badges, linkText);
	}

	private <MetricEvaluationResult extends IMergeRequestMetricEvaluationResult> void appendMetricBadgesSection(
			Set<MetricEvaluationResult> metrics, MelnevoProjectLinkProvider linkProvider,
			boolean shouldAppendSizeValues, boolean omitTitle, StringBuilder badges, String linkText) {
		// The badges follow the sorted order of the results rather than the set's iteration order;
		// an empty set appends nothing, not even line breaks.
		List<MetricEvaluationResult> evaluationResults = CollectionUtils.sort(metrics);
		if (evaluationResults.isEmpty()) {
			return;
		}
		// Line wrapping only applies to sets of more than three results. For example, 7 results
		// give a leading break, then badges 1 to 3, a break, badges 4 to 6, a break, badge 7 and a
		// trailing break. Three or fewer results stay inline with the preceding badges.
		boolean isFlowingTextEnabled = evaluationResults.size() > 3;
		if (isFlowingTextEnabled) {
			appendEmptyLine(badges);
		}
		int appendedBadges = 0;
		for (MetricEvaluationResult evaluationResult : evaluationResults) {
			// A break goes before every third badge after the first, which is when 3 or 6 badges
			// have already been appended; the count check keeps a break from appearing before the
			// first badge.
			if (isFlowingTextEnabled && appendedBadges > 0 && appendedBadges % METRIC_BADGES_PER_LINE_LIMIT == 0) {
				appendEmptyLine(badges);
			}
			String textDescription = evaluationResult.getTextDescription();
			String linkTextWithTooltip = linkText;
			if (!omitTitle) {
				// Adds a Markdown link title (shown as a tooltip) after the URL, such as the link
				// followed by a space and the quoted description. Quotes in the description are
				// escaped so they cannot end the title early.
				linkTextWithTooltip += " \"%s\"".formatted(escapeQuotes(textDescription));
			}
			// Each badge link receives the incomplete-build warning text, which is null while the
			// build is complete.
			appendMarkdownImage(badges, textDescription, evaluationResult.getBadgeLink(linkProvider,
					getIncompleteBuildWarningText()), linkTextWithTooltip, shouldAppendSizeValues);
			appendedBadges++;
		}
		if (isFlowingTextEnabled) {
			appendEmptyLine(badges);
		}
	}

	private static String escapeQuotes(String textDescription) {
		// Turns each double quote into a backslash and a quote, so a description like a "b"
		// becomes a \"b\" inside the link title.
		return textDescription.replace("\"", "\\\"");
	}

	private static void appendEmptyLine(StringBuilder badges) {
		// Two trailing spaces before the newline form a Markdown hard line break, which puts the
		// following badges on a new rendered line.
		badges.append("  \n");
	}

	/**
	 * Gets the warning text for the necessary extra attribute on tga badges
	 */
	protected String getIncompleteBuildWarningText() {
		// Reads the merge request's build pipeline info; the warning text only exists while the
		// build is incomplete.
		if (isBuildIncomplete()) {
			return mergeRequest.buildPipelineInfo.getIncompleteWarningTextForTgaBadge();
		}
		return null;
	}

	/**
	 * Special implementation for Bitbucket Cloud that builds the badges as a markdown list without a heading row.
	 */
	public String buildMergeBadgesAsMarkdownTableBitbucketCloud(MelnevoProjectLinkProvider linkProvider,
			boolean showRequirementsBadge) {
		StringBuilder tableAsMarkdown = new StringBuilder();

		// Each badge is a plain list item with its own image and no surrounding link; a single
		// details link is added as the last item instead. The logo here always uses the generic
		// logo link, even for Bitbucket Server.
		tableAsMarkdown.append("- ![Melnevo](").append(linkProvider.createMelnevoLogoLink()).append(") \n");

		if (isFindingsBadgeEnabled) {
			String findingsUrl = linkProvider.createStaticFindingsBadgeUrl(
					relevantFindingsDelta.getNumberOfAddedFindings(),
					relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
					relevantFindingsDelta.getNumberOfRemovedFindings());

			tableAsMarkdown.append("- ![Findings](").append(findingsUrl).append(") \n");
		}

		// A commit alert badge appears only when the alert list exists and the total across all
		// commits is positive; a total of zero leaves it out.
		if (commitAlerts != null && totalCommitAlertsFromAllCommits > 0) {
			String commitAlertsUrl = linkProvider.createStaticCommitAlertsBadgeUrl(totalCommitAlertsFromAllCommits);
			tableAsMarkdown.append("- ![Commit Alerts](").append(commitAlertsUrl).append(") \n");
		}

		if (testGapInfo != null && isTestGapBadgeEnabled) {
			double ratio = TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP,
					testGapInfo.testGapStates());
			// The ratio and the three counts (tested churn, untested changes and untested
			// additions) are the same as in appendTestGapBadge, but the warning argument is null
			// here, so this list never carries the incomplete-build warning.
			String testGapAnalysisUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapInfo.testGapStates().getValue(ETestGapState.TESTED_CHURN),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_CHANGE),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_ADDITION), null);

			tableAsMarkdown.append("- ![Test Gap Analysis](").append(testGapAnalysisUrl).append(") \n");
		}

		if (showRequirementsBadge) {
			String requirementsUrl = linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size());
			tableAsMarkdown.append("- ![Requirements](").append(requirementsUrl).append(") \n");
		}

		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		// This item replaces the per-badge links used by the other builders and points to the same
		// merge request details page.
		tableAsMarkdown.append("- [(Open in Melnevo)](").append(linkText).append(") \n");

		return tableAsMarkdown.toString();
	}

	private void appendMelnevoLogo(StringBuilder badges, MelnevoProjectLinkProvider linkProvider, String linkText,
			boolean shouldAppendSizeValues) {
		String melnevoLogoLink = linkProvider.createMelnevoLogoLink();
		// The stored connector type string is compared with the readable name of the Bitbucket
		// Server connector; only on a match is the server-specific logo link used.
		if (ERepositoryConnector.BITBUCKET_SERVER.getReadableName().equals(connectorType)) {
			melnevoLogoLink = linkProvider.createMelnevoLogoLinkForBitbucketServer();
		}
		appendMarkdownImage(badges, "Melnevo's logo", melnevoLogoLink, linkText, shouldAppendSizeValues);
	}

	private void appendFindingsBadge(StringBuilder badges, MelnevoProjectLinkProvider linkProvider, String linkText,
			boolean shouldAppendSizeValues) {
		if (isFindingsBadgeEnabled) {
			// The image URL gets the added, in-changed-code and removed counts of the relevant
			// delta, and getAltText formats the same three counts, so the image and its text
			// agree.
			String findingsUrl = linkProvider.createStaticFindingsBadgeUrl(
					relevantFindingsDelta.getNumberOfAddedFindings(),
					relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
					relevantFindingsDelta.getNumberOfRemovedFindings());
			String base64AltText = getAltText(relevantFindingsDelta);
			appendMarkdownImage(badges, base64AltText, findingsUrl, linkText, shouldAppendSizeValues);
		}
	}

	private void appendCommitAlertsBadge(StringBuilder badges, MelnevoProjectLinkProvider linkProvider,
			String linkText, boolean shouldAppendSizeValues) {
		if (commitAlerts != null && totalCommitAlertsFromAllCommits > 0) {
			String commitAlertsUrl = linkProvider.createStaticCommitAlertsBadgeUrl(
					totalCommitAlertsFromAllCommits);

			// The alt text is the total count followed by the pluralized phrase, built by the int
			// overload of getAltText.
			String base64AltText = getAltText(totalCommitAlertsFromAllCommits);
			appendMarkdownImage(badges, base64AltText, commitAlertsUrl, linkText, shouldAppendSizeValues);
		}
	}

	private void appendTestGapBadge(StringBuilder badges, MelnevoProjectLinkProvider linkProvider, String linkText,
			boolean shouldAppendSizeValues) {
		if (testGapInfo != null && isTestGapBadgeEnabled) {
			double ratio = TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP,
					testGapInfo.testGapStates());
			// The ratio is the TEST_GAP aggregation over all test gap states, while the three
			// single counts are read from the same counter set. The incomplete-build warning is
			// passed through so the badge can show it.
			String testGapAnalysisUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapInfo.testGapStates().getValue(ETestGapState.TESTED_CHURN),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_CHANGE),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_ADDITION),
					getIncompleteBuildWarningText());
			String base64AltText = getAltText(testGapInfo.testGapStates());
			appendMarkdownImage(badges, base64AltText, testGapAnalysisUrl, linkText, shouldAppendSizeValues);
		}
	}

	private static void appendMarkdownImage(StringBuilder badges, String altText, String linkTarget, String linkText,
			boolean shouldAppendSizeValues) {
		// Produces [![alt](target)](link) followed by three spaces. With size values the image
		// part becomes (target){height=100%} before the outer link, for renderers that accept that
		// attribute syntax.
		String enclosingBrackets = ")](";
		if (shouldAppendSizeValues) {
			enclosingBrackets = "){height=100%}](";
		}
		// The trailing 3 spaces will render a line break when rendering the page in markdown mode
		badges.append("[![").append(altText).append("](").append(linkTarget).append(enclosingBrackets)
				.append(linkText).append(")   ");
	}

	private static String getAltText(FindingDelta unflaggedFindings) {
		// For example, 2 added, 5 in changed code and 1 removed gives "2 added, 5 in changed code,
		// 1 removed".
		return String.format("%d added, %d in changed code, %d removed", unflaggedFindings.getNumberOfAddedFindings(),
				unflaggedFindings.getNumberOfFindingsInChangedCode(),
				unflaggedFindings.getNumberOfRemovedFindings());
	}

	private static String getAltText(ImpactedSpecItemsDelta impactedRequirementsDelta) {
		// The count of items in the delta is prefixed to a fixed phrase, for example 4 affected
		// specification items.
		return impactedRequirementsDelta.size() + " affected specification items";
	}

	private static String getAltText(CounterSet<ETestGapState> testGapStates) {
		return TgaAggregationUtils.getTestGapsFormatted(testGapStates);
	}

	private static String getAltText(int totalCommitAlertsFromAllCommits) {
		String text = StringUtils.pluralize(" commit alert", totalCommitAlertsFromAllCommits);
		return totalCommitAlertsFromAllCommits + text;
	}

	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

	public boolean isBuildIncomplete() {
		// The build counts as incomplete whenever the build pipeline info does not report it as
		// complete.
		return !mergeRequest.buildPipelineInfo.isBuildComplete();
	}
}
