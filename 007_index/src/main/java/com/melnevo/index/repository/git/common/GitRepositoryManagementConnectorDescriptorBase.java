package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/**
 * Common base class for Git repository connector descriptors of repository management platforms that synchronize
 * pull requests of the associated repository.
 */
@SuppressWarnings("RedundantModifier")
public abstract class GitRepositoryManagementConnectorDescriptorBase
		extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Name of the repository name option field. */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	/** Name of the {@link #buildIncludePatterns} option field. */
	public static final String INCLUDED_BUILD_JOBS_PARAMETER_NAME = "Included build jobs";

	/** Name of the {@link #buildExcludePatterns}  option field. */
	public static final String EXCLUDED_BUILD_JOBS_PARAMETER_NAME = "Excluded build jobs";

	/** Name of the {@link #buildPollingIntervalSeconds} option field . */
	private static final String BUILD_POLLING_INTERVAL_PARAMETER_NAME = "Build polling interval";

	/**
	 * Common prefix of the build include and exclude pattern trigger parameters.
	 */
	public static final String BUILD_INCLUDE_EXCLUDE_PATTERN = "build-";

	/**
	 * Both pattern parameter names share the common prefix, e.g. "build-exclude-pattern" and
	 * "build-include-pattern".
	 */
	private static final String BUILD_EXCLUDE_PATTERN_PARAMETER = BUILD_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	private static final String BUILD_INCLUDE_PATTERN_PARAMETER = BUILD_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/** Default period to poll for build jobs completion when requested for vote of a PR, in seconds */
	private static final int DEFAULT_BUILD_POLLING_INTERVAL_SECONDS = 60 * 60 * 24;

	/** Default period to poll for build jobs completion when not requested for vote of a PR, in seconds */
	private static final int DEFAULT_DISABLED_BUILD_POLLING_INTERVAL_SECONDS = Integer.MAX_VALUE;

	/** Default delay for the merge request synchronizer, in seconds. */
	public static final int MERGE_REQUEST_POLLING_INTERVAL_SECONDS = Integer.getInteger(
			"com.melnevo.mergerequest.polling_interval_seconds", 60 * 60 * 24);

	/**
	 * A list of regular expressions describing the build jobs to be included  when computing the vote.
	 * Build jobs will be matched case-sensitively.
	 * Patterns can be inserted in two ways:
	 * 1. Multiple lines where each pattern is inserted in a new line, e.g.:
	 *      .*\/unit-test\/.*
	 *      .*\/integration-test\/.*
	 * 2. Single line with patterns separated by a comma, e.g. .*\/unit-test\/.*, .*\/integration-test\/.*
	 */
	@ConfigExposed(
			name = INCLUDED_BUILD_JOBS_PARAMETER_NAME,
			description = """
					Regular expressions describing the merge request build jobs to be included when voting. \
					Build jobs will be matched case-sensitively. \
					Patterns can be inserted in two ways:
					1. Multiple lines where each pattern is inserted in a new line, e.g.:
					    .*/unit-test/.*
					    .*/integration-test/.*
					2. Single line with patterns separated by a comma, e.g. .*/unit-test/.*, .*/integration-test/.*
					Lines starting with '##' are ignored.""",
			multilineText = true,
			changeRequiresReAnalysis = false)
	public final List<String> buildIncludePatterns = new ArrayList<>();

	/**
	 * A list of regular expressions describing the build jobs to be excluded  when computing the vote.
	 * Build jobs will be matched case-sensitively.
	 * Patterns can be inserted in two ways:
	 * 1. Multiple lines where each pattern is inserted in a new line, e.g.:
	 *      .*\/ui-test\/.*
	 *      .*\/frontend-test\/.*
	 * 2. Single line with patterns separated by a comma, e.g. .*\/ui-test\/.*, .*\/frontend-test\/.*
	 */
	@ConfigExposed(
			name = EXCLUDED_BUILD_JOBS_PARAMETER_NAME,
			description = """
					Regular expressions describing the merge request build jobs to be excluded when voting. \
					Build jobs will be matched case-sensitively. \
					Patterns can be inserted in two ways:
					1. Multiple lines where each pattern is inserted in a new line, e.g.:
					    .*/ui-test/.*
					    .*/frontend-test/.*
					2. Single line with patterns separated by a comma, e.g. .*/ui-test/.*, .*/frontend-test/.*
					Lines starting with '##' are ignored.""",
			multilineText = true,
			changeRequiresReAnalysis = false)
	public final List<String> buildExcludePatterns = new ArrayList<>();

	/** Period during which merge requests will be considered for analysis, in seconds. */
	public static final int MERGE_REQUEST_LAST_UPDATE_PERIOD_SECONDS = Integer.getInteger(
			"com.melnevo.merge-request.merge_requests_last_update_period_seconds", 24 * 60 * 60);

	/**
	 * The repository name which repository instance should be used. This name needs to be unique on the
	 * connected remote system.
	 * The repository name consists of the owner and the repository in a single string "OWNER/REPOSITORY".
	 */
	@ConfigExposed(
			name = REPOSITORY_NAME_OPTION_NAME,
			description = "The name of the repository, e.g. 'acme/sample-project'.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/**
	 * Only used when build completeness is required; otherwise the disabled default replaces it
	 * when triggers are configured.
	 */
	@ConfigExposed(
			name = BUILD_POLLING_INTERVAL_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "Delay used for polling the merge requests' build jobs in seconds (default is " + DEFAULT_BUILD_POLLING_INTERVAL_SECONDS + " seconds).",
			changeRequiresReAnalysis = false)
	public int buildPollingIntervalSeconds = DEFAULT_BUILD_POLLING_INTERVAL_SECONDS;

	public static final String BUILD_JOB_POLLING_INTERVAL_PARAMETER = "build-job-polling-interval";

	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// Change polling runs once an hour, i.e. 3600 seconds.
		this.pollingIntervalSeconds = 1 * 60 * 60;
		this.autoExpose();
		hideOption("Path suffix");
		// The SSH key option is only offered for platforms that can clone via SSH.
		if (!supportsCloningViaSsh()) {
			hideOption("SSH Private Key ID");
		}
		// Build job options have no effect without build completeness, so they are hidden from the
		// configuration.
		if (!requiresBuildCompleteness()) {
			hideOption(INCLUDED_BUILD_JOBS_PARAMETER_NAME);
			hideOption(EXCLUDED_BUILD_JOBS_PARAMETER_NAME);
			hideOption(BUILD_POLLING_INTERVAL_PARAMETER_NAME);
		}
	}

	/**
	 * Whether Melnevo is able to clone this repository via SSH. Defaults to {@code false}.
	 */
	protected boolean supportsCloningViaSsh() {
		return false;
	}

	/**
	 * Provided a repository name consisting of an owner and a repository name (separated by a slash), returns
	 * the owner as first-, and repository name as second value of the pair. If the input pattern does not match
	 * the expected format, an exception is thrown that is constructed using the given {@code exceptionFactory}.
	 *
	 * @param <X>               the type of exception to be thrown
	 * @param repositoryName    the concatenation of owner and repo name, e.g. {@code azure-owner-01/infrastructure}
	 * @param exceptionFactory  a function to create an exception that requires the exception message as parameter and returns
	 *                          an exception of type {@code X}.
	 * @return owner and repository name.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
																				 Function<String, X> exceptionFactory) throws X {
		// The limit of 2 keeps any further slashes in the repository part, e.g. "a/b/c" gives
		// owner "a" and repo "b/c". A name without a slash yields one part and triggers the
		// exception.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory.apply(
					"Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		createPullRequestSynchronizer(triggerCreator);
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		// Maps the repository name to the change retriever trigger so that later lookups by
		// repository name find this trigger.
		projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null).insertMapping(getRepositoryName(), changeRetrieverTriggerName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// A leading or trailing slash would leave an empty owner or repository part when the name
		// is split.
		if (repositoryName.startsWith("/")) {
			throw new ConnectorValidationException("Repository name must not start with '/'");
		}
		if (repositoryName.endsWith("/")) {
			throw new ConnectorValidationException("Repository name must not end with '/'");
		}
		// The base validation runs only after the repository name checks pass.
		super.validate();
	}

	private void createPullRequestSynchronizer(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(trigger);
		// The synchronizer trigger is registered under the repository identifier.
		triggerCreator.createTrigger(trigger, repositoryIdentifier);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setCommonParameters(triggerBuilder, triggerCreator);

		triggerBuilder.setTriggerParameter("repository-name", repositoryName);
	}

	/** Sets all parameters required by the PullRequestSynchronizer on the given trigger builder. */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD, getPullRequestSynchronizerPollingInterval());
		trigger.setTriggerParameter("repository-name", getRepositoryName());
		trigger.setTriggerParameter("Repository identifier", repositoryIdentifier);
		// Gives each repository its own cross-repository source branch index, named after the
		// repository identifier.
		trigger.renameIndex("cross-repo-merge-request-source-branches",
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryIdentifier));
		trigger.setTriggerParameter(BUILD_JOB_POLLING_INTERVAL_PARAMETER, getBuildPollingIntervalSeconds());
		trigger.setTriggerParameter(BUILD_INCLUDE_PATTERN_PARAMETER, ITriggerParameter.of(buildIncludePatterns));
		trigger.setTriggerParameter(BUILD_EXCLUDE_PATTERN_PARAMETER, ITriggerParameter.of(buildExcludePatterns));
	}

	private int getBuildPollingIntervalSeconds() {
		// When build completeness is not needed, Integer.MAX_VALUE keeps build polling from ever
		// shortening the synchronizer period.
		if (!requiresBuildCompleteness()) {
			return DEFAULT_DISABLED_BUILD_POLLING_INTERVAL_SECONDS;
		}
		return buildPollingIntervalSeconds;
	}

	private Duration getPullRequestSynchronizerPollingInterval() {
		// The synchronizer runs at the shorter of the merge request and build polling intervals,
		// e.g. min(86400, 3600) gives one hour.
		return Duration.ofSeconds(Math.min(MERGE_REQUEST_POLLING_INTERVAL_SECONDS, getBuildPollingIntervalSeconds()));
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @return the analysis step replacement implementation of this repository type
	 */
	public abstract Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass();

	/**
	 * @param minimumVersion  the minimum version to check
	 * @param currentVersion  the current version
	 */
	public static boolean isOutdatedServerVersion(Version minimumVersion, String currentVersion) {
		// Only major and minor are compared, e.g. "7.3.1" becomes 7.3. The input needs at least
		// two numeric dot-separated parts, otherwise parsing or indexing fails.
		String[] splitVersion = currentVersion.split("\\.");
		Version serverVersion = new Version(Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]));
		// True when the server version is strictly below the minimum version; an equal version is
		// not outdated.
		return minimumVersion.compareTo(serverVersion) > 0;
	}

	/**
	 * override in subclasses if build completeness is required
	 *
	 * @return whether vote requires polling for build completion
	 */
	protected boolean requiresBuildCompleteness() {
		return false;
	}

}
