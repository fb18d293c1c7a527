package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;

/** Configuration access helper for Code Collaboration Platform (CCP) integrations. */
public class CcpIntegrationFeatureEnablements {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether any of the code collaboration platform (CCP) integrations is enabled. */
	public static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		LOGGER.traceEntry("Checking if any integration is enabled on {}.", connector);
		// Integrations are checked in order and evaluation stops at the first enabled one, so
		// later options are not read once an earlier one is on.
		return isFindingsIntegrationEnabled(connector) ||
				isTestingIntegrationEnabled(connector) ||
				isCommitAlertsIntegrationEnabled(connector) ||
				isAnyMetricBadgeEnabled(connector) ||
				isAnyCriticalChangeBadgeEnabled(connector);
	}

	/** Whether any badges may be posted in the CCP. */
	public static boolean isAnyBadgeEnabled(ConnectorConfiguration connector) {
		// Each badge check repeats its own parent integration check, so turning off the Findings
		// or Testing integration also turns off its badges here.
		return isFindingsBadgeEnabled(connector) ||
				isTestGapBadgeEnabled(connector) ||
				isAnyMetricBadgeEnabled(connector) ||
				isAnyCriticalChangeBadgeEnabled(connector) ||
				isCoverageBadgeEnabled(connector);
	}

	/** Whether any badges should be posted as a comment into a merge request. */
	public static boolean isAnyBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		// The comment flag alone is not enough: with every badge disabled there is nothing to
		// post, so this stays false.
		return isAnyBadgeEnabled(connector) && isAddingBadgeAsMergeRequestCommentEnabled(connector);
	}

	/** Whether badges should be posted as a comment into the merge request. */
	private static boolean isAddingBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		// Defaults to false, unlike most integration switches here, so badges go into a comment
		// only when the option is set explicitly.
		return isOptionEnabled("Add badges in a pull request comment", false, connector);
	}

	/** Whether the Findings integration is enabled. */
	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		// Defaults to true: a connector without this option counts as having the Findings
		// integration on.
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector);
	}

	/** Whether any Finding badge may be posted in the CCP. */
	public static boolean isFindingsBadgeEnabled(ConnectorConfiguration connector) {
		// Both options default to true, so an unconfigured connector gets Findings badges.
		return isFindingsIntegrationEnabled(connector) && isOptionEnabled("Enable Findings Badges", true, connector);
	}

	/** Whether voting for findings is enabled in the CCP. */
	public static boolean isVotingForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) && isOptionEnabled("Enable Voting for Findings", true, connector);
	}

	/** Whether any voting may happen in code collaboration platform (CCP). */
	public static boolean isAnyVotingEnabled(ConnectorConfiguration connector) {
		// True if any single voting source is on; test gap and test coverage voting both default
		// to false, so by default only findings voting counts.
		return isVotingForFindingsEnabled(connector) ||
				isVotingForTestGapsEnabled(connector) ||
				isVotingForTestCoverageEnabled(connector);
	}

	/**
	 * If detailed line comments for findings in the merge request should be created in the CCP.
	 */
	public static boolean isDetailedLineCommentsForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Detailed Line Comments for Findings", true, connector);
	}

	/** Whether the testing integration is enabled. */
	public static boolean isTestingIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Testing integration for merge requests", true, connector);
	}

	/** Whether the test gap integration is enabled. */
	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		// Test gaps sit under the general Testing integration, so disabling Testing also disables
		// every test gap option below.
		return isTestingIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Test Gap integration for merge requests", true, connector);
	}

	/** Whether any test coverage statement is enabled. */
	public static boolean isAnyTestCoverageOptionEnabled(ConnectorConfiguration connector) {
		// Coverage voting and the coverage badge both need the Testing integration and both
		// default to false.
		return isVotingForTestCoverageEnabled(connector) || isCoverageBadgeEnabled(connector);
	}

	/** Whether the coverage of changes badge may be posted in the CCP. */
	public static boolean isCoverageBadgeEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Coverage of Changes Badge", false, connector);
	}

	/** Whether any test gap badge may be posted in the CCP. */
	public static boolean isTestGapBadgeEnabled(ConnectorConfiguration connector) {
		// Needs both the Testing and the Test Gap integration, since isTestGapIntegrationEnabled
		// already includes the Testing check.
		return isTestGapIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Test Gap Badges", true, connector);
	}

	/** Whether the test gaps should be posted in the merge request in the CCP via detailed line comments. */
	public static boolean isTestGapLineCommentsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) &&
				isOptionEnabled("Add Detailed Line Comments for Test Gaps", false, connector);
	}

	/** Whether a comment summarizing test gaps should be posted in the merge request in the CCP. */
	public static boolean isTestGapSummaryCommentEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) &&
				isOptionEnabled("Add Test Gaps Summary in a Single Comment", false, connector);
	}

	/** Whether any of the test gap comment options are enabled. */
	public static boolean isAnyTestGapCommentOptionEnabled(ConnectorConfiguration connector) {
		// Line comments and the summary comment are independent options; either one being on is
		// enough.
		return isTestGapLineCommentsEnabled(connector) || isTestGapSummaryCommentEnabled(connector);
	}

	/** Whether any voting may happen for test gaps. */
	public static boolean isVotingForTestGapsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Voting for Test Gaps", false, connector);
	}

	/**
	 * Whether voting for test coverage is enabled in the code collaboration platform (CCP).
	 *
	 * @see #isAnyTestCoverageOptionEnabled(ConnectorConfiguration)
	 */
	public static boolean isVotingForTestCoverageEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector) &&
				isOptionEnabled("Enable Voting for Test Coverage", false, connector);
	}

	/**
	 * Checks if any metric badge is enabled in the given connector.
	 */
	public static boolean isAnyMetricBadgeEnabled(ConnectorConfiguration connector) {
		// Uses the metric badge module, so metric badges are not tied to the Findings or Testing
		// integration switches.
		return MetricBadgesConnectorModule.isAnyMetricBadgeEnabled(connector);
	}

	/**
	 * Checks if any critical change badge is enabled in the given connector.
	 * This checks both the global option to add badges and whether any badges are configured.
	 */
	public static boolean isAnyCriticalChangeBadgeEnabled(ConnectorConfiguration connector) {
		// First check if the global option "Add Critical Change Badges to merge requests" is enabled
		boolean addBadgesEnabled = isOptionEnabled(
				GitRepositoryManagementConnectorDescriptorBase.ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME,
				GitRepositoryManagementConnectorDescriptorBase.ADD_CRITICAL_CHANGE_BADGES_DEFAULT,
				connector
		);

		// Skips parsing the badge configuration when the global flag is off, which also keeps a
		// malformed configuration from mattering then.
		if (!addBadgesEnabled) {
			return false;
		}

		// Then check if any badges are configured in "Badges for Critical Changes"
		return isAnyCriticalChangeBadgeConfigured(connector);
	}

	/**
	 * Checks if any critical change badge is configured (without checking the main enable/disable flag).
	 * Package-private for testing purposes.
	 */
	@VisibleForTesting
	static boolean isAnyCriticalChangeBadgeConfigured(ConnectorConfiguration connector) {
		// A configuration that cannot be parsed counts as having no badges, so this method never
		// throws to its callers.
		try {
			var criticalChangeBadgesConfig =
					VotingConnectorUtils.getCriticalChangeBadgesConfiguration(connector);
			return !criticalChangeBadgesConfig.getConfiguredBadges().isEmpty();
		} catch (ProjectConfigurationException e) {
			// If we can't parse configuration, assume no badges are configured
			return false;
		}
	}

	/** Whether commit alerts for merge requests are enabled. */
	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Commit Alerts for merge requests", true, connector);
	}

	/**
	 * Whether findings should be aggregated in a single comment.
	 */
	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/** If yellow violations should be ignored for voting in the code collaboration platform (CCP). */
	public static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		// Only affects voting; whether yellow findings appear in comments is a separate option.
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/**
	 * If yellow violations should be ignored when generating comments in the MR.
	 */
	public static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/** Whether pull request review is enabled. */
	public static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	public static boolean isIgnoreYellowTestGapsForVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore yellow Test Gaps for voting", false, connector);
	}

	/** Returns whether the option is set to "true". The default is returned when its not present. */
	public static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		// A missing option falls back to the default, but any value other than a case-insensitive
		// "true" reads as false, so a typo disables the feature even when the default is true.
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		// Boolean.parseBoolean treats "yes" or "1" as false.
		return Boolean.parseBoolean(optionValue);
	}

}
