package com.melnevo.index.repository.git.common;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.ADVANCED;
import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.DEFAULT;
import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Duration;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Abstract base class for descriptor classes for repository management connectors actively managing external
 * Git repositories like GitHub or GitLab.
 */
public abstract class GitRepositoryManagementConnectorDescriptorBase
		extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The name of the {@link #repositoryPath} option. */
	public static final String REPOSITORY_PATH_OPTION_NAME = "Repository Path";
	/**
	 * Default of one day: merge request changes normally arrive through webhooks, so polling is
	 * only a fallback.
	 */
	private static final String MERGE_REQUEST_POLLING_INTERVAL_PARAMETER_NAME = "Merge request polling interval";
	private static final Duration DEFAULT_MERGE_REQUEST_POLLING_INTERVAL = Duration.ofDays(1);
	/**
	 * The merge request last update period, configurable via a system property. Defaults to one day.
	 */
	public static final Duration MERGE_REQUEST_LAST_UPDATE_PERIOD =
			Duration.ofSeconds(Integer.getInteger("com.melnevo.merge-request." +
					"merge_requests_last_update_period_seconds", (int) Duration.ofDays(1).getSeconds()));

	/**
	 * The project or owner and repository name, joined by a slash. For GitHub: the owner's username and repository
	 * name. For GitLab: the complete project path including groups and subgroups. For Azure DevOps: the project name
	 * and repository name.
	 */
	@ConfigExposed(name = REPOSITORY_PATH_OPTION_NAME, description = """
			Path of the repository on the code collaboration platform, in the form <project-or-owner>/<repository>, e.g. example-owner/example-repository.
			For GitLab: the complete project path including all (sub)groups, e.g. my-group/my-subgroup/my-project (use as many segments \
			as the project URL has).
			For Azure DevOps: <project>/<repository> from the clone URL https://dev.azure.com/<org>/<project>/_git/<repository> (omit _git).
			""", visibility = DEFAULT, required = true, orderingHint = 30)
	protected String repositoryPath;

	@ConfigExposed(name = MERGE_REQUEST_POLLING_INTERVAL_PARAMETER_NAME, visibility = ADVANCED, description = "Delay " +
			"used for polling the merge requests. Merge request changes are typically delivered via webhooks, so " +
			"frequent polling is rarely needed.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration mergeRequestPollingInterval = getDefaultMergeRequestPollingInterval();

	/** The name of the {@link #criticalChangeBadgesEnabled} option. */
	public static final String ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME = "Add Critical Change Badges to merge requests";
	/** The default value for the {@link #criticalChangeBadgesEnabled} option. */
	public static final boolean ADD_CRITICAL_CHANGE_BADGES_DEFAULT = false;

	/** Simple boolean to enable or disable all critical change badges. */
	@ConfigExposed(name = ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME, visibility = EXPERT,
			changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add configured critical " +
			"change badges to the merge request.")
	protected boolean criticalChangeBadgesEnabled = ADD_CRITICAL_CHANGE_BADGES_DEFAULT;

	/** The name of the {@link #criticalChangeBadges} option. */
	public static final String CRITICAL_CHANGE_BADGES_OPTION_NAME = "Badges for Critical Changes";
	private static final String CRITICAL_CHANGE_BADGES_DESCRIPTION =
			"Badges added to merge requests indicating that modifications in predefined critical code areas " +
					"occurred.";
	/** Only used if {@link #criticalChangeBadgesEnabled} is true. */
	@ConfigExposed(name = CRITICAL_CHANGE_BADGES_OPTION_NAME, visibility = EXPERT,
			changeRequiresReAnalysis = false, description = CRITICAL_CHANGE_BADGES_DESCRIPTION)
	protected CriticalChangeBadgesConfiguration criticalChangeBadges = new CriticalChangeBadgesConfiguration();

	public static final String MERGE_REQUEST_POLLING_INTERVAL_PARAMETER = "merge-request-polling-interval";

	/**
	 * The general polling interval is set to one hour here, separate from the merge request
	 * polling interval, which defaults to one day.
	 */
	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		pollingInterval = Duration.ofHours(1);
		hideOption("Path suffix");
		// SSH keys are only shown for subclasses that override supportsCloningViaSsh to return
		// true.
		if (!supportsCloningViaSsh()) {
			hideOption("SSH Private Key ID");
		}
	}

	/**
	 * Whether this connector supports cloning the repository via SSH.
	 */
	protected boolean supportsCloningViaSsh() {
		return false;
	}

	/**
	 * Splits the public facing repository path into the namespace (e.g. user or organization) and the repository name.
	 *
	 * @throws X
	 * 		If there is no slash in the path.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryPath(
			String repositoryPath, Function<String, X> exceptionFactory
	) throws X {
		// Splits only at the first slash, so "group/sub/project" gives ("group", "sub/project"),
		// keeping GitLab subgroups in the name part.
		String[] parts = repositoryPath.split("/", 2);
		// An empty path or one without a slash gives a single part and is rejected through the
		// caller-supplied exception.
		if (parts.length < 2) {
			throw exceptionFactory.apply(
					"Invalid repository path. Expected path cannot be empty and must contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		createPullRequestSynchronizer(triggerCreator);
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);

		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// Maps the repository path to the change retriever trigger, so later work on this
		// repository can find its trigger.
		repositoryToTriggerMappingIndex.insertMapping(getRepositoryPath(), changeRetrieverTriggerName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Leading or trailing slashes would give an empty namespace or repository name when the
		// path is split at its first slash.
		if (repositoryPath.startsWith("/")) {
			throw new ConnectorValidationException("Repository path must not start with '/'");
		}
		if (repositoryPath.endsWith("/")) {
			throw new ConnectorValidationException("Repository path must not end with '/'");
		}
		// Connector-specific checks run before the base class validation, so their errors are
		// reported first.
		validateCriticalChangeBadgeConfiguration();
		super.validate();
	}

	/**
	 * Validates the critical change badge configuration.
	 *
	 * @throws ConnectorValidationException if the configuration is invalid:
	 *                                      - if enabled but no badge in "Badges for Critical Changes" is enabled
	 */
	@VisibleForTesting
	void validateCriticalChangeBadgeConfiguration() throws ConnectorValidationException {
		// Only checked when the global flag is set; a badge list without the flag is allowed and
		// simply not used.
		if (criticalChangeBadgesEnabled) {
			// Check that at least one badge is enabled when the global flag is set
			if (!criticalChangeBadges.isEnabled()) {
				throw new ConnectorValidationException(
						"The option \"" + ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME + "\" is enabled, but no badges are " +
								"configured in \"" + CRITICAL_CHANGE_BADGES_OPTION_NAME + "\". Please configure at " +
								"least one critical change badge or disable the option.");
			}
		}
	}

	private void createPullRequestSynchronizer(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		TriggerBuilder trigger =
				new TriggerBuilder(this.getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(trigger);
		triggerCreator.createTrigger(trigger, connectorIdentifier);
	}

	@Override
	protected void setConnectorParameters(
			TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator
	) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter("repository-path", repositoryPath);
	}

	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The synchronizer runs at the merge request polling interval, not at the general
		// connector polling interval.
		trigger.configureScheduling(config -> config.setPeriod(getPullRequestSynchronizerPollingInterval()));
		trigger.setTriggerParameter("repository-path", getRepositoryPath());
		trigger.setTriggerParameter("Connector Identifier", connectorIdentifier);
		// Each connector gets its own cross-repository source branch index, named from its
		// connector identifier.
		trigger.resolveIndexNamePlaceholder("cross-repo-merge-request-source-branches-placeholder",
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
		trigger.setTriggerParameter(MERGE_REQUEST_POLLING_INTERVAL_PARAMETER, mergeRequestPollingInterval);
	}

	private Duration getDefaultMergeRequestPollingInterval() {
		return DEFAULT_MERGE_REQUEST_POLLING_INTERVAL;
	}

	protected Duration getPullRequestSynchronizerPollingInterval() {
		return mergeRequestPollingInterval;
	}

	/** @see #repositoryPath */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** Returns the class of the analysis step that synchronizes the pull requests. */
	public abstract Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass();

	/**
	 * Checks whether the current version is older than the minimum required version.
	 */
	public static boolean isOutdatedServerVersion(Version minimumVersion, String currentVersion) {
		// Only major and minor are read, so "15.4.2" compares as 15.4; a version without a dot
		// throws ArrayIndexOutOfBoundsException and a non-numeric part throws
		// NumberFormatException.
		var splitVersion = currentVersion.split("\\.");
		var serverVersion =
				new Version(Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]));
		// True only when the minimum is strictly greater, so a server at exactly the minimum
		// version is not outdated.
		return minimumVersion.compareTo(serverVersion) > 0;
	}

	@Override
	protected boolean hasAnyCriticalChangeBadgeEnabled() {
		// Matches the rule enforced in validate: badges count only when the global flag is on and
		// at least one badge is enabled.
		return criticalChangeBadgesEnabled && criticalChangeBadges.isEnabled();
	}
}
