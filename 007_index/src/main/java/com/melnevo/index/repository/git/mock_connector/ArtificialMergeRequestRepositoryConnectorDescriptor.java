/*
 * Describes the test-only connector, enabled by a feature toggle, that offers artificial merge
 * requests for a Git repository. Its constructor turns branching on and turns the findings, test
 * gap and commit alert integrations off, then hides their options. validate rejects any
 * configuration that changes these values or lists no branch pair. When a trigger is scheduled,
 * the repository name, repository URI, branch pairs and default branch go to the synchronizer step
 * as trigger parameters, and the descriptor names the synchronizer and voting trigger classes for
 * this connector.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Repository connector descriptor for artificial merge requests used solely for testing purposes. The connector
 * requires a `Repository name`, a `repository path` and a list of branches for which merge requests should be available.
 */
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_TEST_MODE)
public class ArtificialMergeRequestRepositoryConnectorDescriptor
		extends GitRepositoryManagementConnectorDescriptorBase {

	/** Parameter key for the branches for which artificial merge requests are created. */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_PARAMETER = "merge-request-branches";

	/** Option name for {@link #branchesForMergeRequests}. */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_OPTION = "Branches for artificial merge requests";

	/**
	 * Each pair holds a source branch and the branch it should merge into; validate rejects an
	 * empty list.
	 */
	@ConfigExposed(name = BRANCHES_FOR_MERGE_REQUESTS_OPTION, description = "A list of branches, for which artificial merge requests will be created. The format is <sourceBranch> -> <targetBranch> with one tuple per line.", multilineText = true, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public PairList<String, String> branchesForMergeRequests = new PairList<>();

	/**
	 * Badges configuration.
	 */
	@ConfigExposed(
			name = "Badges for Metrics",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Metrics which should be tracked in merge requests via badges."
	)
	protected MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();

	/**
	 * Works like the metric badges above, but for one summarized badge per metric group.
	 */
	@ConfigExposed(
			name = "Badges for Metric Groups",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Metrics which should be included in a summarized badge for their group in merge requests."
	)
	protected MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

	public ArtificialMergeRequestRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);
		// These defaults match what validate requires, so a new descriptor passes those checks;
		// the matching options are hidden below.
		branchingEnabled = true;
		findingsIntegrationEnabled = false;
		testGapIntegrationEnabled = false;
		commitAlertsIntegrationEnabled = false;
		hideOption("Enable Findings integration for merge requests");
		hideOption("Enable Test Gap integration for merge requests");
		hideOption("Enable Commit Alerts for merge requests");
		hideOption("Aggregate Findings in Single Comment");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base validation runs first, so its errors are reported before the connector-specific
		// checks.
		super.validate();
		if (!this.branchingEnabled) {
			throw new ConnectorValidationException("Branching must be enabled for this connector");
		}
		if (this.findingsIntegrationEnabled) {
			throw new ConnectorValidationException(
					"Findings integration is not supported for this connector");
		}
		if (this.testGapIntegrationEnabled) {
			throw new ConnectorValidationException("Test gap integration is not supported for this connector");
		}
		if (this.commitAlertsIntegrationEnabled) {
			throw new ConnectorValidationException("Commit alerts integration is not supported for this connector");
		}
		if (this.branchesForMergeRequests.isEmpty()) {
			throw new ConnectorValidationException("At least one branch for artificial merge requests is needed");
		}
	}

	@Override
	protected void validateExcludeBranches() {
		// Nothing to validate for this connector
	}

	@Override
	public String getPathSuffix() {
		// The repository name alone serves as the path suffix.
		return repositoryName;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ArtificialMergeRequestVotingTrigger.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The cast goes through the raw Class type, which bypasses generic checking, so the
		// compiler does not verify this return type.
		return (Class<? extends AnalysisStepBase>) (Class) ArtificialMergeRequestSynchronizer.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// These keys must match the @StepParameter names in ArtificialMergeRequestSynchronizer,
		// which reads the branch pairs, the repository name and the repository path from them.
		super.setPullRequestSynchronizerParameters(trigger);
		trigger.setTriggerParameter(BRANCHES_FOR_MERGE_REQUESTS_PARAMETER,
				ITriggerParameter.of(branchesForMergeRequests));
		trigger.setTriggerParameter("Repository name",
				repositoryName);
		trigger.setTriggerParameter(
				"repository-path",
				getRepositoryUri().toString());
		trigger.setTriggerParameter(
				"default-branch-name",
				defaultBranchName);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// {commitId} is a placeholder in the template; the merge request template below also
		// carries {mergeRequestId}.
		return "https://artificial-merge-requests.example/link?c={commitId}";
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() {
		return "https://artificial-merge-requests.example/link?c={commitId}&m={mergeRequestId}";
	}
}
