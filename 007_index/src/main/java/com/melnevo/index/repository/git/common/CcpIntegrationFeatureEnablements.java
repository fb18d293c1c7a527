package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;

/**
 * Handles checks on which integrations and features are activated, e.g., if the voting is enabled or the detailed line
 * comments for the respective feature.
 */
public class CcpIntegrationFeatureEnablements {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns true if at least one integration option is enabled. */
	public static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		LOGGER.traceEntry("Checking if any integration is enabled on {}.", connector);
		return isFindingsIntegrationEnabled(connector) || isTestingIntegrationEnabled(connector)
				|| isCommitAlertsIntegrationEnabled(connector);
	}

	/** Returns true if at least one of the badge options is enabled (not if badge comments are enabled though). */
	public static boolean isAnyBadgeEnabled(ConnectorConfiguration connector) {
		return isFindingsBadgeEnabled(connector) || isTestGapBadgeEnabled(connector);
	}

	/** Returns true if a badge is enabled and should be added as a comment to merge requests. */
	public static boolean isAnyBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		// Both conditions are needed: a badge must be enabled and posting badges as comments must
		// be turned on.
		return isAnyBadgeEnabled(connector)
				&& isAddingBadgeAsMergeRequestCommentEnabled(connector);
	}

	private static boolean isAddingBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		// Off by default, unlike most integration options.
		return isOptionEnabled("Add badges in a pull request comment", false,
				connector);
	}

	/**
	 * Whether findings integration is enabled.
	 */
	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector);
	}

	/**
	 * Whether findings badges are enabled and should be posted. Only possible if findings integration option is enabled.
	 */
	public static boolean isFindingsBadgeEnabled(ConnectorConfiguration connector) {
		// Sub-options are combined with the parent integration option, so turning off the
		// integration also turns off its badges, voting and comments, whatever they are set to.
		return isFindingsIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Findings Badges", true, connector);
	}

	/**
	 * Whether voting for findings is enabled. Only possible if findings integration is enabled.
	 */
	public static boolean isVotingForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Voting for Findings", true, connector);
	}

	/** Whether any voting mode is enabled. */
	public static boolean isAnyVotingEnabled(ConnectorConfiguration connector) {
		return isVotingForFindingsEnabled(connector) || isVotingForTestGapsEnabled(connector)
				|| isVotingForTestCoverageEnabled(connector);
	}

	/**
	 * Whether Melnevo findings should be reported as detailed line comments. Only possible if findings integration is
	 * enabled.
	 */
	public static boolean isDetailedLineCommentsForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Detailed Line Comments for Findings", true, connector);
	}

	/**
	 * Whether testing integration is enabled. It includes test coverage and test gaps.
	 */
	public static boolean isTestingIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Testing integration for merge requests", true, connector);
	}

	/**
	 * Whether test gap integration is enabled. Only possible if testing integration is enabled.
	 */
	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		// Test gap options depend on both the testing integration and the test gap integration
		// being enabled.
		return isTestingIntegrationEnabled(connector) && isOptionEnabled(
				"Enable Test Gap integration for merge requests", true, connector);
	}

	/** Whether test gaps badge is enabled and should be added to the merge request. */
	public static boolean isTestGapBadgeEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Test Gap Badges", true, connector);
	}

	/** Whether test gaps are commented as detailed line comments. */
	public static boolean isTestGapLineCommentsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) && isOptionEnabled(
				"Add Detailed Line Comments for Test Gaps", false, connector);
	}

	/** Whether test gaps should be listed in the summary comment. */
	public static boolean isTestGapSummaryCommentEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) && isOptionEnabled(
				"Add Test Gaps Summary in a Single Comment", false, connector);
	}

	/** Whether either of summary comment or detailed line comments are enabled for test gaps. */
	public static boolean isAnyTestGapCommentOptionEnabled(ConnectorConfiguration connector) {
		return isTestGapLineCommentsEnabled(connector) || isTestGapSummaryCommentEnabled(
				connector);
	}

	/** Whether voting with test gaps is enabled. */
	public static boolean isVotingForTestGapsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Voting for Test Gaps", false, connector);
	}

	/** Whether voting with test coverage is enabled. */
	public static boolean isVotingForTestCoverageEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector) && isOptionEnabled(
				"Enable Voting for Test Coverage", false, connector);
	}

	/** Whether any metric threshold badge for any metric is enabled. */
	public static boolean isAnyMetricBadgeEnabled(ConnectorConfiguration connector) {
		return isMetricThresholdBadgeEnabledInConnectorOption(connector,
				"Badges for Metrics")
				|| isMetricThresholdBadgeEnabledInConnectorOption(connector,
				"Badges for Metric Groups");
	}

	private static boolean isMetricThresholdBadgeEnabledInConnectorOption(ConnectorConfiguration connector,
			String metricBadgeConnectorOption) {
		// The value of a metric badge option is JSON rather than a boolean.
		String optionValue = connector.getOptionValue(metricBadgeConnectorOption);
		if (optionValue == null) {
			return false;
		}

		// A value that cannot be deserialized is treated as disabled instead of failing the check.
		try {
			return MetricBadgesConfiguration.deserializeFromJson(optionValue).isEnabled();
		} catch (JsonSerializationException e) {
			return false;
		}
	}

	/** Whether commit alerts are enabled for possible regressions. */
	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Commit Alerts for merge requests", true, connector);
	}

	/** Whether multiple findings should be aggregated in a single comment. */
	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/** Whether yellow findings should be ignored when voting (only red findings affect voting). */
	public static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/** Whether yellow findings should be ignored for comments in the merge request. */
	public static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/** Whether a pull request review should be shown in the voting section. */
	public static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	/** Whether yellow test gaps should be ignored when voting. */
	public static boolean isIgnoreYellowTestGapsForVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore yellow Test Gaps for voting", false, connector);
	}

	/**
	 * Checks whether an option is enabled based on its boolean value stored as a string.
	 *
	 * @param optionName   The name of the option to check.
	 * @param defaultValue The fallback value in case the option is missing.
	 */
	public static boolean isOptionEnabled(String optionName, boolean defaultValue,
			ConnectorConfiguration connector) {
		// Any value other than "true", ignoring case, counts as disabled; only a missing option
		// uses the default.
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(optionValue);
	}
}
