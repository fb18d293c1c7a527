/*
 * Declares the configuration of the artificial merge request connector: two multiline options for
 * branch pairs and build job names, two connector modules, and the trigger, synchronizer and
 * change retriever classes of this package. The constructor turns branching on and findings, test
 * gap and commit alert integration off, and hides the matching options. validate rejects
 * configurations that enable branching-free mode, findings or commit alerts, or that list no
 * branch pairs. setPullRequestSynchronizerParameters first applies the base class and build
 * completeness settings, then adds this connector's options, repository path, URI and default
 * branch to the synchronizer trigger.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Connector descriptor that enables merge request analysis for artificially defined merge requests. This is intended
 * for testing and simulation purposes where merge requests are defined manually through branch specifications rather
 * than being synchronized from an actual code hosting platform.
 *
 * <p>
 * This connector provides testing capabilities with features such as:
 * </p>
 * <ul>
 * <li>Manual merge request definition through branch pairs</li>
 * <li>Build job integration configuration</li>
 * <li>Build completeness connector module</li>
 * <li>Metric badges connector module for displaying metric information</li>
 * </ul>
 *
 * <p>
 * Only enabled when {@link EFeatureToggle#ENABLE_TEST_MODE} is active. Findings integration and commit alerts are not
 * supported by this connector.
 */
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_TEST_MODE)
public class ArtificialMergeRequestRepositoryConnectorDescriptor
		extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * Trigger parameter key for the branch pairs. The OPTION names below are the option names the
	 * voting trigger reads back from the stored connector configuration.
	 */
	public static final String BRANCHES_FOR_MERGE_REQUESTS_PARAMETER = "merge-request-branches";
	public static final String BRANCHES_FOR_MERGE_REQUESTS_OPTION = "Branches for artificial merge requests";
	public static final String BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION = "Build jobs for artificial merge requests";

	/**
	 * The line order sets the merge request ids in the provider, so reordering lines reassigns
	 * ids.
	 */
	@ConfigExposed(
			name = BRANCHES_FOR_MERGE_REQUESTS_OPTION,
			description = "A list of branches, for which artificial merge requests will be created. The format is <sourceBranch> -> <targetBranch> "
					+ "with one tuple per line.",
			multilineText = true,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED
	)
	public PairList<String, String> branchesForMergeRequests = new PairList<>();

	/**
	 * Passed unchanged to the provider, whose build job handler filters them with the build
	 * include/exclude patterns.
	 */
	@ConfigExposed(
			name = BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION,
			description = "A list of build jobs for artificial merge requests. One build job per line.",
			multilineText = true,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED
	)
	public List<String> buildJobsForMergeRequests = new ArrayList<String>();


	/**
	 * Also contributes synchronizer trigger parameters and derives the synchronizer's polling
	 * interval.
	 */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule();

	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	/** Constructor. */
	public ArtificialMergeRequestRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);
		// These defaults are what validate enforces; the hidden options keep users from
		// re-enabling integrations this connector rejects.
		branchingEnabled = true;
		findingsIntegrationEnabled = false;
		testGapIntegrationEnabled = false;
		commitAlertsIntegrationEnabled = false;
		hideOption("Enable Findings integration for merge requests");
		hideOption("Enable Commit Alerts for merge requests");
		hideOption("Aggregate Findings in Single Comment");
		autoExpose();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors are reported before the connector-specific ones.
		super.validate();
		// Branching is required because every artificial merge request is defined by branch names.
		if (!branchingEnabled) {
			throw new ConnectorValidationException("Branching must be enabled for this connector");
		}
		if (findingsIntegrationEnabled) {
			throw new ConnectorValidationException("Findings integration is not supported for this connector");
		}
		if (commitAlertsIntegrationEnabled) {
			throw new ConnectorValidationException("Commit alerts integration is not supported for this connector");
		}
		// Without a pair the provider would produce no merge requests at all, so at least one line
		// is required.
		if (branchesForMergeRequests.isEmpty()) {
			throw new ConnectorValidationException("At least one branch for artificial merge requests is needed");
		}
	}

	@Override
	public String getPathSuffix() {
		// The repository path alone serves as the suffix.
		return repositoryPath;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return ArtificialMergeRequestVotingTrigger.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return ArtificialMergeRequestSynchronizer.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// Base parameters go first, then the build completeness module's, then this connector's
		// own parameters.
		super.setPullRequestSynchronizerParameters(trigger);
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
		// Branch pairs go in as a structured parameter instead of the raw multiline text.
		trigger.setTriggerParameter(BRANCHES_FOR_MERGE_REQUESTS_PARAMETER,
				ITriggerParameter.of(branchesForMergeRequests));
		trigger.setTriggerParameter("Repository Path", repositoryPath);
		trigger.setTriggerParameter("repository-uri",
				getRepositoryUri().toString());
		trigger.setTriggerParameter("default-branch-name", defaultBranchName);
		// Build jobs are keyed by the option name itself, unlike the branch pairs, which use the
		// separate parameter key.
		trigger.setTriggerParameter(BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION,
				ITriggerParameter.of(buildJobsForMergeRequests));
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The build completeness module may adjust the configured merge request polling interval.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Fixed templates not derived from the repository URI; {commitId} and {mergeRequestId} are
		// the placeholders to be substituted.
		return "https://merge-requests.example/link?c={commitId}";
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() {
		return "https://merge-requests.example/link?c={commitId}&m={mergeRequestId}";
	}

	@Override
	protected void validateExcludeBranches() {
		// Exclude branches are not validated for this connector
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		// Supplies the package's change retriever for this connector.
		return ArtificialMergeRequestChangeRetriever.class;
	}

}
