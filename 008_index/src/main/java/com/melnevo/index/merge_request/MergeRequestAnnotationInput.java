/*
 * Gathers everything needed to annotate a merge request: the finding delta, test gap, coverage,
 * metric threshold, critical change and commit alert results, plus connector options. The Builder
 * is the only way to create an instance, and every field is final once build runs. The finding
 * getters filter red and yellow findings for votes and line comments. The rendering methods turn
 * the data into Markdown badges, either as inline linked images or as a bulleted list for
 * Bitbucket Cloud. Per-badge flags set from the connector decide which badges appear, and the
 * merge request details link ties the badges together.
 */
package com.melnevo.index.merge_request;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.commit_alerts.CommitAlertsInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChange;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.IVotingInput;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Wrapper object for all values required to determine the state of an MR */
public class MergeRequestAnnotationInput implements IVotingInput {

	/** Limit for adding empty lines between metric badges. */
	private static final int METRIC_BADGES_PER_LINE_LIMIT = 3;

	/**
	 * Source of every added-findings list and of the counts shown in the findings badge;
	 * countFindings is called again for each badge and alt text that needs them.
	 */
	private final FindingDeltaWithExclusions findingDeltaWithExclusions;

	/**
	 * When true, getAddedFindingsForVoting keeps only RED findings; it is public so voting code
	 * can read the setting directly.
	 */
	public final boolean ignoreYellowFindingsForVotes;

	/**
	 * Same red-only filtering as the voting flag, but applied to getAddedFindingsForLineComments.
	 */
	private final boolean ignoreYellowFindingsForComments;

	/**
	 * The badge flags default to false and are set together by Builder.setConnectorOptions. The
	 * findings and test gap flags gate their badge in both renderings. The metric flag affects
	 * only the inline rendering. The critical change flag gates both renderings, and inline output
	 * also needs the caller's includeCriticalChangeBadges.
	 */
	private final boolean isFindingsBadgeEnabled;

	private final boolean isTestGapBadgeEnabled;

	private final boolean isMetricThresholdBadgesEnabled;

	public final boolean isCriticalChangeBadgesEnabled;

	public final CommitDescriptor sourceCommit;

	public final CommitDescriptor targetCommit;

	public final MergeBaseInfo mergeBase;

	public final MergeRequest mergeRequest;

	public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

	/**
	 * Null when there is no test gap data; both renderings then skip the test gap badge even if it
	 * is enabled.
	 */
	public final @Nullable MergeRequestTestGapInfo testGapInfo;

	public final @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo;

	public final MergeRequestMetricThresholdsInfo metricThresholdsInfo;

	/**
	 * Null, or an empty critical change list, means no critical change badges are written.
	 */
	public final @Nullable MergeRequestCriticalChangeInfo criticalChangeInfo;

	public final List<CommitAlerts> commitAlerts;

	/**
	 * Compared with the readable name of BITBUCKET_SERVER to pick the logo URL; null or any other
	 * value gives the default logo.
	 */
	private final String connectorType;

	/**
	 * Alert total over all commits. A commit alerts badge appears only if this is above zero and
	 * commitAlerts is non-null; it stays 0 when Builder.setCommitAlertsInfo is never called.
	 */
	private final int totalCommitAlertsFromAllCommits;

	/**
	 * Private so instances come only from Builder.build; references are stored as given with no
	 * null checks, so required values must be set on the builder.
	 */
	private MergeRequestAnnotationInput(
			FindingDeltaWithExclusions findingDeltaWithExclusions, boolean ignoreYellowFindingsForVotes,
			boolean ignoreYellowFindingsForComments, boolean isFindingsBadgeEnabled, boolean isTestGapBadgeEnabled,
			boolean isMetricThresholdBadgesEnabled, boolean isCriticalChangeBadgesEnabled, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, MergeBaseInfo mergeBase, MergeRequest mergeRequest,
			ImpactedSpecItemsDelta impactedSpecItemsDelta, @Nullable MergeRequestTestGapInfo testGapInfo,
			@Nullable TestCoverageDeltaInfo testCoverageDeltaInfo, @Nullable MergeRequestMetricThresholdsInfo metricThresholdsInfo, 
			@Nullable MergeRequestCriticalChangeInfo criticalChangeInfo, String connectorType,
			List<CommitAlerts> commitAlerts, int totalCommitAlertsFromAllCommits) {
		this.findingDeltaWithExclusions = findingDeltaWithExclusions;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.isFindingsBadgeEnabled = isFindingsBadgeEnabled;
		this.isTestGapBadgeEnabled = isTestGapBadgeEnabled;
		this.isMetricThresholdBadgesEnabled = isMetricThresholdBadgesEnabled;
		this.isCriticalChangeBadgesEnabled = isCriticalChangeBadgesEnabled;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedSpecItemsDelta = impactedSpecItemsDelta;
		this.testGapInfo = testGapInfo;
		this.testCoverageDeltaInfo = testCoverageDeltaInfo;
		this.metricThresholdsInfo = metricThresholdsInfo;
		this.criticalChangeInfo = criticalChangeInfo;
		this.commitAlerts = commitAlerts;
		this.connectorType = connectorType;
		this.totalCommitAlertsFromAllCommits = totalCommitAlertsFromAllCommits;
	}

	public static Builder builder() {
		return new Builder();
	}

	public FindingDeltaWithExclusions getFindingDeltaWithExclusions() {
		return findingDeltaWithExclusions;
	}

	/**
	 * Gets all added findings that are relevant for the MR, including findings in yellow code.
	 */
	public List<TrackedFinding> getAddedFindings() {
		// Wrapped in a new ArrayList, so callers may change the returned list without touching the
		// delta's list.
		return new ArrayList<>(findingDeltaWithExclusions.getRelevantAddedFindings());
	}

	/**
	 * Gets all added findings that are relevant for the MR voting. Findings in yellow code are filtered if yellow
	 * findings are ignored for votes.
	 */
	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	/**
	 * Gets all added findings that are relevant for the MR line comments. Findings in yellow code are filtered if
	 * yellow findings are ignored for comments.
	 */
	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * Keeps only findings whose assessment is exactly RED.
	 */
	public List<TrackedFinding> getAddedRedFindings() {
		return CollectionUtils.filter(findingDeltaWithExclusions.getRelevantAddedFindings(),
				finding -> finding.getAssessment() == ETrafficLightColor.RED);
	}

	/**
	 * Here "yellow" means any assessment other than RED, so this list and getAddedRedFindings
	 * split the relevant added findings into two disjoint parts.
	 */
	public List<TrackedFinding> getAddedYellowFindings() {
		return CollectionUtils.filter(findingDeltaWithExclusions.getRelevantAddedFindings(),
				finding -> finding.getAssessment() != ETrafficLightColor.RED);
	}

	/**
	 * Unlike getAddedFindings, the unfiltered branch returns the delta's list without wrapping it
	 * in a new list.
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		if (ignoreYellowFindings) {
			return getAddedRedFindings();
		} else {
			return findingDeltaWithExclusions.getRelevantAddedFindings();
		}
	}

	/**
	 * Passes null coverage info, so output from this overload never contains a coverage badge.
	 */
	@TestOnly
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider, boolean showRequirementsBadge,
			boolean includeTestGapBadge, boolean includeCriticalChangeBadges, boolean shouldAppendSizeValues,
			boolean omitTitle) {
		return buildMergeBadgesAsMarkdown(linkProvider, showRequirementsBadge, includeTestGapBadge,
				includeCriticalChangeBadges, shouldAppendSizeValues, omitTitle, null);
	}

	/**
	 * Badges are written in a fixed order: logo, findings, commit alerts, test gap, coverage,
	 * requirements, critical changes, metrics. Each badge is a linked image pointing at the merge
	 * request details page, and each one skips itself when its data or flag is missing.
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider, boolean showRequirementsBadge,
			boolean includeTestGapBadge, boolean includeCriticalChangeBadges, boolean shouldAppendSizeValues, boolean omitTitle,
			@Nullable LineCoverageVotingInfo lineCoverageVotingInfo) {
		StringBuilder builder = new StringBuilder();
		// Computed once and shared as the click target of every badge; a critical change badge may
		// replace it with its own link.
		String mergeRequestLink = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);

		appendMelnevoLogo(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues);
		appendFindingsBadge(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues);
		appendCommitAlertsBadge(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues);
		if (includeTestGapBadge) {
			appendTestGapBadge(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues);
		}
		appendCoverageBadge(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues, lineCoverageVotingInfo);
		if (showRequirementsBadge) {
			// The requirements badge depends only on the caller's flag, not on any connector
			// option stored in this object.
			appendMarkdownImage(builder, getAltText(impactedSpecItemsDelta),
					linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size()), mergeRequestLink, shouldAppendSizeValues);
		}
		// Both the caller's switch and the connector flag must be true for critical change badges.
		if (includeCriticalChangeBadges && isCriticalChangeBadgesEnabled) {
			appendCriticalChangeBadgesSection(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues, omitTitle);
		}
		if (isMetricThresholdBadgesEnabled) {
			appendMetricBadgesSection(linkProvider, shouldAppendSizeValues, omitTitle, builder, mergeRequestLink);
		}
		return builder.toString();
	}

	/**
	 * Breaks badges into rows of METRIC_BADGES_PER_LINE_LIMIT. For example, with 7 changes: a line
	 * break, badges 1 to 3, a break, badges 4 to 6, a break, badge 7, and a final break. With 3 or
	 * fewer, all badges stay on the current line with no breaks.
	 */
	private void appendCriticalChangeBadgesSection(StringBuilder builder, MelnevoProjectLinkProvider linkProvider, String mergeRequestLink, boolean shouldAppendSizeValues, boolean omitTitle) {
		if (criticalChangeInfo == null || criticalChangeInfo.criticalChanges().isEmpty()) {
			return;
		}

		// Extra breaks before and after are added only when more than one row is needed, so a
		// short section stays on the line with the other badges.
		boolean shouldAppendEmptyLine = criticalChangeInfo.criticalChanges().size() > METRIC_BADGES_PER_LINE_LIMIT;
		if (shouldAppendEmptyLine) {
			appendEmptyLine(builder);
		}

		int appendedBadges = 0;
		for (MergeRequestCriticalChange criticalChange : criticalChangeInfo.criticalChanges()) {
			// The check on appendedBadges > 0 stops a break before the first badge; after that a
			// break comes before every third badge.
			if (appendedBadges > 0 && appendedBadges % METRIC_BADGES_PER_LINE_LIMIT == 0) {
				appendEmptyLine(builder);
			}
			appendCriticalChangeBadge(builder, linkProvider, mergeRequestLink, shouldAppendSizeValues, omitTitle, criticalChange.criticalChangeBadgeConfigurationEntry());
			appendedBadges++;
		}

		if (shouldAppendEmptyLine) {
			appendEmptyLine(builder);
		}
	}

	private static void appendCriticalChangeBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider, String mergeRequestLink, boolean shouldAppendSizeValues, boolean omitTitle, CriticalChangeBadgesConfigurationEntry configuredBadge) {
		// A null hover text becomes the empty string, so neither the alt text nor the quoted
		// tooltip contains "null".
		String textDescription = configuredBadge.badgeHoverText() == null ? "" : configuredBadge.badgeHoverText();
		String linkTextWithTooltip = mergeRequestLink;
		// A non-empty configured badge link replaces the merge request link as the click target.
		if (!StringUtils.isEmpty(configuredBadge.badgeLink())) {
			linkTextWithTooltip = configuredBadge.badgeLink();
		}
		if (!omitTitle) {
			// Adds a Markdown link title, for example: link "text". Quotes inside the text are
			// escaped so they cannot end the title early.
			linkTextWithTooltip += " \"%s\"".formatted(escapeQuotes(textDescription));
		}
		// The URL builder gets the raw hover text, which may be null, not the empty-string
		// fallback used for the alt text.
		appendMarkdownImage(builder, textDescription, linkProvider.createStaticCriticalChangeBadgeUrl(configuredBadge.badgeTitle(), configuredBadge.badgeText(), configuredBadge.badgeColor(), configuredBadge.badgeHoverText()), linkTextWithTooltip, shouldAppendSizeValues);
	}

	/**
	 * Writes just the logo and the test gap badge; if test gap data is missing or the badge is
	 * disabled, only the logo is left.
	 */
	public String buildTestGapBadgeAsMarkdown(MelnevoProjectLinkProvider linkProvider, boolean shouldAppendSizeValues) {
		StringBuilder builder = new StringBuilder();
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		appendMelnevoLogo(builder, linkProvider, linkText, shouldAppendSizeValues);
		appendTestGapBadge(builder, linkProvider, linkText, shouldAppendSizeValues);
		return builder.toString();
	}

	/**
	 * Writes the given badge whether or not isCriticalChangeBadgesEnabled is set, always with no
	 * size values and with the tooltip title.
	 */
	public String buildCriticalChangeBadgeAsMarkdown(CriticalChangeBadgesConfigurationEntry badgeConfiguration, MelnevoProjectLinkProvider linkProvider) {
		StringBuilder builder = new StringBuilder();
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		appendMelnevoLogo(builder, linkProvider, linkText, false);
		appendCriticalChangeBadge(builder, linkProvider, linkText, false, false, badgeConfiguration);
		return builder.toString();
	}

	private void appendMetricBadgesSection(MelnevoProjectLinkProvider linkProvider, boolean shouldAppendSizeValues,
			boolean omitTitle, StringBuilder builder, String mergeRequestLink) {
		// Throws IllegalStateException if metric badges are disabled, and IllegalArgumentException
		// if no thresholds info was set, even though the constructor accepts null.
		Preconditions.checkState(isMetricThresholdBadgesEnabled, "Attempting to add metric badges section even though it is disabled.");
		Preconditions.checkArgument(metricThresholdsInfo != null,
				"Metric threshold info was not provided even though metric badges are enabled.");

		// Metric groups are written before single metrics, and each set gets its own row breaking
		// and surrounding breaks.
		appendMetricBadgesSection(metricThresholdsInfo.evaluatedMetricGroups(),
				linkProvider, shouldAppendSizeValues, omitTitle, builder, mergeRequestLink);

		appendMetricBadgesSection(metricThresholdsInfo.evaluatedMetrics(),
				linkProvider, shouldAppendSizeValues, omitTitle, builder, mergeRequestLink);
	}

	/**
	 * Same row-breaking scheme as the critical change section, applied to one set of metric
	 * results.
	 */
	private <MetricEvaluationResult extends IMergeRequestMetricEvaluationResult> void appendMetricBadgesSection(Set<MetricEvaluationResult> metrics,
			MelnevoProjectLinkProvider linkProvider, boolean shouldAppendSizeValues, boolean omitTitle,
			StringBuilder builder, String mergeRequestLink) {
		// Sorting gives a stable badge order, since the input is a set with no defined iteration
		// order.
		List<MetricEvaluationResult> evaluationResults = CollectionUtils.sort(metrics);

		if (evaluationResults.isEmpty()) {
			return;
		}

		boolean shouldAppendEmptyLine = evaluationResults.size() > METRIC_BADGES_PER_LINE_LIMIT;
		if (shouldAppendEmptyLine) {
			appendEmptyLine(builder);
		}

		int appendedBadges = 0;
		for (MetricEvaluationResult evaluationResult : evaluationResults) {
			if (appendedBadges > 0 && appendedBadges % METRIC_BADGES_PER_LINE_LIMIT == 0) {
				appendEmptyLine(builder);
			}

			String textDescription = evaluationResult.getTextDescription();
			String linkTextWithTooltip = mergeRequestLink;
			if (!omitTitle) {
				linkTextWithTooltip += " \"%s\"".formatted(escapeQuotes(textDescription));
			}
			// Each metric badge gets the incomplete-build warning, which is null when the build is
			// complete.
			appendMarkdownImage(builder, textDescription,
					evaluationResult.getBadgeLink(linkProvider, getIncompleteBuildWarningText()), linkTextWithTooltip,
					shouldAppendSizeValues);

			appendedBadges++;
		}

		if (shouldAppendEmptyLine) {
			appendEmptyLine(builder);
		}
	}

	/**
	 * Escapes each double quote with a backslash, for example: say "hi" becomes say \"hi\". This
	 * keeps the text valid inside a quoted link title.
	 */
	private static String escapeQuotes(String textDescription) {
		return textDescription.replace("\"", "\\\"");
	}

	private static void appendEmptyLine(StringBuilder builder) {
		// Two trailing spaces before the newline make a Markdown hard line break.
		builder.append("  \n");
	}

	/**
	 * Null when the build is complete. The inline test gap, metric and coverage badges use this,
	 * and the table rendering passes null for the test gap instead.
	 */
	protected String getIncompleteBuildWarningText() {
		if (isBuildIncomplete()) {
			return mergeRequest.buildPipelineInfo.getIncompleteWarningTextForTgaBadge();
		}
		return null;
	}

	/**
	 * Plain bulleted list of non-clickable badge images, without coverage or metric badges. A
	 * final item links to the merge request details page.
	 */
	public String buildMergeBadgesAsMarkdownTableBitbucketCloud(MelnevoProjectLinkProvider linkProvider,
			boolean showRequirementsBadge) {
		StringBuilder builder = new StringBuilder();
		// Always uses the default logo link; the Bitbucket Server check is made only for inline
		// badges.
		appendTableBadge(builder, "Melnevo", linkProvider.createMelnevoLogoLink());
		if (isFindingsBadgeEnabled) {
			MergeRequestFindingCount counts = findingDeltaWithExclusions.countFindings();
			appendTableBadge(builder, "Findings", linkProvider.createStaticFindingsBadgeUrl(counts.addedFindings(),
					counts.findingsInChangedCode(), counts.removedFindings(), counts.toleratedFindings(),
					counts.falsePositiveFindings(), counts.pendingFindings()));
		}
		if (commitAlerts != null && totalCommitAlertsFromAllCommits > 0) {
			appendTableBadge(builder, "Commit Alerts",
					linkProvider.createStaticCommitAlertsBadgeUrl(totalCommitAlertsFromAllCommits));
		}
		if (testGapInfo != null && isTestGapBadgeEnabled) {
			double ratio = TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP, testGapInfo.testGapStates());
			// Unlike the inline test gap badge, no incomplete-build warning is passed here.
			appendTableBadge(builder, "Test Gap Analysis", linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapInfo.testGapStates().getValue(ETestGapState.TESTED_CHURN),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_CHANGE),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_ADDITION), null));
		}
		if (showRequirementsBadge) {
			appendTableBadge(builder, "Requirements",
					linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size()));
		}
		if (isCriticalChangeBadgesEnabled) {
			appendCriticalChangeTableBadges(builder, linkProvider);
		}
		// Always written last, so the list ends with the details link even when no badge is
		// enabled.
		builder.append("- [(Open in Melnevo)](").append(
				linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier)).append(") \n");

		return builder.toString();
	}

	/**
	 * An empty list needs no early return because the loop does nothing; no row limit applies in
	 * list form.
	 */
	private void appendCriticalChangeTableBadges(StringBuilder builder, MelnevoProjectLinkProvider linkProvider) {
		if (criticalChangeInfo == null) {
			return;
		}

		for (MergeRequestCriticalChange criticalChange : criticalChangeInfo.criticalChanges()) {
			appendCriticalChangeTableBadge(builder, linkProvider, criticalChange.criticalChangeBadgeConfigurationEntry());
		}
	}

	private static void appendCriticalChangeTableBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider, CriticalChangeBadgesConfigurationEntry configuredBadge) {
		builder.append("- ![").append(configuredBadge.badgeTitle()).append("](").append(
				linkProvider.createStaticCriticalChangeBadgeUrl(configuredBadge.badgeTitle(), configuredBadge.badgeText(), configuredBadge.badgeColor(), configuredBadge.badgeHoverText())
		).append(") \n");

		// An extra bullet is added only when there is hover text or a badge link. For example,
		// text T and link L give "- Badge info: T (follow [badge link](L))".
		if (!StringUtils.isEmpty(configuredBadge.badgeHoverText()) || !StringUtils.isEmpty(configuredBadge.badgeLink())) {
			builder.append("-");
			if (!StringUtils.isEmpty(configuredBadge.badgeHoverText())) {
				builder.append(" Badge info: ").append(configuredBadge.badgeHoverText());
			}
			if (!StringUtils.isEmpty(configuredBadge.badgeLink())) {
				builder.append(" (follow [badge link](").append(configuredBadge.badgeLink()).append("))");
			}
			builder.append(" \n");
		}
	}

	/**
	 * Writes one list item, "- ![alt](url) " plus a newline.
	 */
	private static void appendTableBadge(StringBuilder builder, String altText, String badgeUrl) {
		builder.append("- ![").append(altText).append("](").append(badgeUrl).append(") \n");
	}

	private void appendMelnevoLogo(StringBuilder builder, MelnevoProjectLinkProvider instance,
			String mergeRequestLink, boolean shouldAppendSizeValues) {
		String melnevoLogoLink = instance.createMelnevoLogoLink();
		// The constant is placed first, so a null connectorType gives false rather than an
		// exception.
		if (ERepositoryConnector.BITBUCKET_SERVER.getReadableName().equals(connectorType)) {
			melnevoLogoLink = instance.createMelnevoLogoLinkForBitbucketServer();
		}
		appendMarkdownImage(builder, "Melnevo's logo", melnevoLogoLink, mergeRequestLink, shouldAppendSizeValues);
	}

	private void appendFindingsBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider,
			String mergeRequestLink, boolean shouldAppendSizeValues) {
		if (isFindingsBadgeEnabled) {
			// The same six counts feed both the badge URL and getAltTextForFindings, in the same
			// order.
			MergeRequestFindingCount counts = findingDeltaWithExclusions.countFindings();
			String findingsBadgeUrl = linkProvider.createStaticFindingsBadgeUrl(counts.addedFindings(),
					counts.findingsInChangedCode(), counts.removedFindings(), counts.toleratedFindings(),
					counts.falsePositiveFindings(), counts.pendingFindings());
			appendMarkdownImage(builder, getAltTextForFindings(), findingsBadgeUrl,
					mergeRequestLink, shouldAppendSizeValues);
		}
	}

	private void appendCommitAlertsBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider,
			String mergeRequestLink, boolean shouldAppendSizeValues) {
		// The null check on commitAlerts guards only the condition; the badge shows just the
		// total.
		if (commitAlerts != null && totalCommitAlertsFromAllCommits > 0) {
			String commitAlertsBadgeUrl = linkProvider.createStaticCommitAlertsBadgeUrl(totalCommitAlertsFromAllCommits);
			appendMarkdownImage(builder, getAltText(totalCommitAlertsFromAllCommits), commitAlertsBadgeUrl,
					mergeRequestLink, shouldAppendSizeValues);
		}
	}

	private void appendTestGapBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider,
			String mergeRequestLink, boolean shouldAppendSizeValues) {
		if (testGapInfo != null && isTestGapBadgeEnabled) {
			// The ratio comes from the TEST_GAP aggregation over all states, while the URL also
			// gets three separate counts: tested churn, untested changes and untested additions.
			double ratio = TgaAggregationUtils.calculateRatio(ETgaAssessmentType.TEST_GAP, testGapInfo.testGapStates());
			String tgaBadgeUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapInfo.testGapStates().getValue(ETestGapState.TESTED_CHURN),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_CHANGE),
					testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_ADDITION),
					getIncompleteBuildWarningText());
			appendMarkdownImage(builder, getAltText(testGapInfo.testGapStates()), tgaBadgeUrl,
					mergeRequestLink, shouldAppendSizeValues);
		}
	}

	private void appendCoverageBadge(StringBuilder builder, MelnevoProjectLinkProvider linkProvider,
			String mergeRequestLink, boolean shouldAppendSizeValues, @Nullable LineCoverageVotingInfo lineCoverageVotingInfo) {
		if (lineCoverageVotingInfo == null) {
			return;
		}

		// An empty Optional means the coverage info yields no badge, so nothing is written.
		Optional<CoverageBadgeContent> badgeContent = CoverageBadgeContent.fromLineCoverageVotingInfo(lineCoverageVotingInfo);

		if (badgeContent.isEmpty()) {
			return;
		}

		String warningText = getIncompleteBuildWarningText();

		// The title is fixed, and color and text come from the badge content, so the alt text and
		// badge text stay the same.
		String badgeUrl = linkProvider.createStaticMetricBadgeUrl(
				"Coverage of Changes",
				badgeContent.get().color(),
				badgeContent.get().text(),
				warningText
		);
		appendMarkdownImage(builder, getAltCoverageText(badgeContent.get().text()), badgeUrl, mergeRequestLink, shouldAppendSizeValues);
	}


	/**
	 * Builds an image inside a link, ending with three spaces to separate it from the next badge.
	 * For example, alt a, linkTarget u and linkText m give "[![a](u)](m)   ". Here linkTarget is
	 * the image URL and linkText is the click target.
	 */
	private static void appendMarkdownImage(StringBuilder builder, String altText, String linkTarget, String linkText,
			boolean shouldAppendSizeValues) {
		String enclosingBrackets = ")](";
		if (shouldAppendSizeValues) {
			// With size values, "{height=100%}" comes right after the image URL, as an attribute
			// of the image.
			enclosingBrackets = "){height=100%}](";
		}
		builder.append("[![").append(altText).append("](").append(linkTarget).append(enclosingBrackets)
				.append(linkText).append(")   ");
	}

	private String getAltTextForFindings() {
		MergeRequestFindingCount counts = findingDeltaWithExclusions.countFindings();
		// For example, counts 2, 5, 1, 0, 0, 3 give "2 added, 5 in changed code, 1 removed, 0
		// tolerated, 0 false positive, 3 pending".
		return String.format("%d added, %d in changed code, %d removed, %d tolerated, %d false positive, %d pending",
				counts.addedFindings(), counts.findingsInChangedCode(), counts.removedFindings(),
				counts.toleratedFindings(), counts.falsePositiveFindings(), counts.pendingFindings());
	}

	private static String getAltText(ImpactedSpecItemsDelta impactedRequirementsDelta) {
		// For example, a delta of size 4 gives "4 affected specification items".
		return impactedRequirementsDelta.size() + " affected specification items";
	}

	private static String getAltText(CounterSet<ETestGapState> testGapStates) {
		return TgaAggregationUtils.getTestGapsFormatted(testGapStates);
	}

	private static String getAltCoverageText(String coverageResult) {
		return "Coverage of Changes: " + coverageResult;
	}

	private static String getAltText(int totalCommitAlertsFromAllCommits) {
		// The count goes first, followed by the pluralized " commit alert" suffix for that count.
		String text = StringUtils.pluralize(" commit alert", totalCommitAlertsFromAllCommits);
		return totalCommitAlertsFromAllCommits + text;
	}

	@Override
	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

	public boolean isBuildIncomplete() {
		// Incomplete simply means the pipeline info does not report the build as complete.
		return !mergeRequest.buildPipelineInfo.isBuildComplete();
	}

	/**
	 * Mutable builder in which every field defaults to null, false or 0. Setters return the
	 * builder for chaining, and build can be called more than once.
	 */
	public static class Builder {
		private FindingDeltaWithExclusions findingDeltaWithExclusions;
		private CommitDescriptor sourceCommit;
		private CommitDescriptor targetCommit;
		private MergeBaseInfo mergeBase;
		private MergeRequest mergeRequest;
		private ImpactedSpecItemsDelta impactedSpecItemsDelta;
		private @Nullable MergeRequestTestGapInfo testGapInfo;
		private @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo;
		private @Nullable MergeRequestCriticalChangeInfo criticalChangeInfo;
		private MergeRequestMetricThresholdsInfo metricThresholdsInfo;
		private boolean ignoreYellowFindingsForVotes;
		private boolean ignoreYellowFindingsForComments;
		private boolean isFindingsBadgeEnabled;
		private boolean isTestGapBadgeEnabled;
		private boolean isMetricThresholdBadgesEnabled;
		private boolean isCriticalChangeBadgesEnabled;
		private String connectorType;

		private List<CommitAlerts> commitAlerts;

		private int totalCommitAlertsFromAllCommits;

		private Builder() {
		}

		/**
		 * No field is checked, so a missing required value only shows up later as a
		 * NullPointerException when it is used.
		 */
		public MergeRequestAnnotationInput build() {
			return new MergeRequestAnnotationInput(findingDeltaWithExclusions, ignoreYellowFindingsForVotes,
					ignoreYellowFindingsForComments, isFindingsBadgeEnabled, isTestGapBadgeEnabled,
					isMetricThresholdBadgesEnabled, isCriticalChangeBadgesEnabled, sourceCommit, targetCommit, mergeBase,
					mergeRequest, impactedSpecItemsDelta, testGapInfo, testCoverageDeltaInfo, metricThresholdsInfo, criticalChangeInfo, connectorType, commitAlerts,
					totalCommitAlertsFromAllCommits);
		}

		/**
		 * Sets all six flags and the connector type in one call, so calling it after any test-only
		 * enabler overwrites that enabler's value.
		 */
		public Builder setConnectorOptions(@NonNull ConnectorConfiguration connector) {
			this.ignoreYellowFindingsForVotes = CcpIntegrationFeatureEnablements
					.isIgnoreYellowFindingsForVotesEnabled(connector);
			this.ignoreYellowFindingsForComments = CcpIntegrationFeatureEnablements
					.isIgnoreYellowFindingsForCommentsEnabled(connector);
			this.isFindingsBadgeEnabled = CcpIntegrationFeatureEnablements.isFindingsBadgeEnabled(connector);
			this.isTestGapBadgeEnabled = CcpIntegrationFeatureEnablements.isTestGapBadgeEnabled(connector);
			this.isMetricThresholdBadgesEnabled = CcpIntegrationFeatureEnablements.isAnyMetricBadgeEnabled(connector);
			this.isCriticalChangeBadgesEnabled = CcpIntegrationFeatureEnablements.isAnyCriticalChangeBadgeEnabled(connector);
			this.connectorType = connector.getType();
			return this;
		}

		/**
		 * Takes both the per-commit list and the precomputed total from one info object, so the
		 * two stay consistent.
		 */
		public Builder setCommitAlertsInfo(CommitAlertsInfo commitAlertsInfo) {
			this.commitAlerts = commitAlertsInfo.commitAlerts();
			this.totalCommitAlertsFromAllCommits = commitAlertsInfo.totalCommitAlerts();
			return this;
		}

		public Builder setFindingDeltaWithExclusions(@NonNull FindingDeltaWithExclusions findingDeltaWithExclusions) {
			this.findingDeltaWithExclusions = findingDeltaWithExclusions;
			return this;
		}

		public Builder setSourceCommit(@NonNull CommitDescriptor sourceCommit) {
			this.sourceCommit = sourceCommit;
			return this;
		}

		public Builder setTargetCommit(@NonNull CommitDescriptor targetCommit) {
			this.targetCommit = targetCommit;
			return this;
		}

		public Builder setMergeBase(@NonNull MergeBaseInfo mergeBase) {
			this.mergeBase = mergeBase;
			return this;
		}

		public Builder setMergeRequest(@NonNull MergeRequest mergeRequest) {
			this.mergeRequest = mergeRequest;
			return this;
		}

		public Builder setImpactedSpecItemsDelta(@NonNull ImpactedSpecItemsDelta impactedSpecItemsDelta) {
			this.impactedSpecItemsDelta = impactedSpecItemsDelta;
			return this;
		}

		public Builder setTestGapInfo(@Nullable MergeRequestTestGapInfo testGapInfo) {
			this.testGapInfo = testGapInfo;
			return this;
		}

		public Builder setTestCoverageDeltaInfo(@Nullable TestCoverageDeltaInfo testCoverageDeltaInfo) {
			this.testCoverageDeltaInfo = testCoverageDeltaInfo;
			return this;
		}

		public Builder setMetricThresholdsInfo(@NonNull MergeRequestMetricThresholdsInfo metricThresholdsInfo) {
			this.metricThresholdsInfo = metricThresholdsInfo;
			return this;
		}

		public Builder setCriticalChangeInfo(@Nullable MergeRequestCriticalChangeInfo criticalChangeInfo) {
			this.criticalChangeInfo = criticalChangeInfo;
			return this;
		}

		/**
		 * Each test-only enabler sets one flag to true without touching the others, which lets
		 * tests turn on single badges without a connector configuration.
		 */
		@TestOnly
		public Builder enableIgnoreYellowFindingsForVotes() {
			this.ignoreYellowFindingsForVotes = true;
			return this;
		}

		@TestOnly
		public Builder enableIgnoreYellowFindingsForComments() {
			this.ignoreYellowFindingsForComments = true;
			return this;
		}

		@TestOnly
		public Builder enableFindingsBadge() {
			this.isFindingsBadgeEnabled = true;
			return this;
		}

		@TestOnly
		public Builder enableTestGapBadge() {
			this.isTestGapBadgeEnabled = true;
			return this;
		}

		@TestOnly
		public Builder enableMetricThresholdBadges() {
			this.isMetricThresholdBadgesEnabled = true;
			return this;
		}

		@TestOnly 
		public Builder enableCriticalChangeBadges() {
			this.isCriticalChangeBadgesEnabled = true;
			return this;
		}

	}

}
