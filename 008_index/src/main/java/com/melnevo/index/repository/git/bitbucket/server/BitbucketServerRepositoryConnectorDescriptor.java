/*
 * Configures the Bitbucket Server repository connector: it exposes the options for voting, inline
 * comments, Code Insights reports and badges, and checks them against the live server. It also
 * selects the Bitbucket-specific analysis steps. Most server checks resolve credentials and build
 * a fresh client per call. The repository URI they use is the HTTP clone URL the server reports.
 * validate() checks the path format, the minimum server version, inline-comment option consistency
 * and Code Insights support, in that order. ensureHookIsConfigured reads the repository's web
 * hooks once and then migrates, keeps, completes or creates the hook. initInternal lowercases the
 * repository path before any of these run.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor for Bitbucket Server repositories.
 */
@ConnectorDescriptor
public class BitbucketServerRepositoryConnectorDescriptor
		extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Shared by the base class (passed in the constructor) and by every client built in getClient.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix of the project key that marks a repository as the personal
	 * repository of a user.
	 */
	private static final String PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX = "~";

	/** Delay from receiving a merge request payload until it will be processed */
	public static final Duration MERGE_REQUEST_UPDATE_DELAY =
		Duration.ofSeconds(
			Long.getLong("com.melnevo.mergerequest.bitbucket.server.update-delay-seconds",
				5L));

	/** Name of an option to enable Melnevo to add a pull request review */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	/** The default value for the option {@link #ENABLE_REVIEW_OPTION_NAME} */
	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	/**
	 * Name of option to enable Melnevo to add inline comments on the issue
	 * details page via pull request comments
	 */
	public static final String INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS =
		"Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments";

	/**
	 * The default value for the option
	 * {@link #INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS}.
	 */
	public static final boolean INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT = false;

	/**
	 * Name of option to enable Melnevo to add inline comments on the issue
	 * details page via Code Insight reports
	 */
	public static final String INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT =
		"Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report";

	/**
	 * The default value for the option
	 * {@link #INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT}.
	 */
	public static final boolean INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT = true;

	/**
	 * Used as the exposed name of addBadgesAsPullRequestComment below, so the option label and
	 * this constant cannot drift apart.
	 */
	public static final String ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME = "Add badges in a pull request comment";

	/**
	 * Initial value of addBadgesAsPullRequestComment; badges go into the pull request description
	 * unless the option is switched on.
	 */
	public static final boolean ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT = false;

	/**
	 * How often Melnevo checks for new builds as long as a pull request does not
	 * have a build yet.
	 */
	private static final Duration BITBUCKET_SERVER_BUILD_POLLING_INTERVAL = Duration.ofMinutes(10);

	/** Web hook events that are expected to be configured for the repositories. */
	private static final String[] EXPECTED_WEB_HOOK_EVENTS = {"repo:refs_changed", "pr:from_ref_updated", "pr:opened", "pr:modified",
		"pr:merged", "pr:declined", "pr:deleted",};

	/** Whether Melnevo should vote findings on pull requests. */
	@ConfigExposed(
		name = "Enable Voting for Findings",
		visibility = ConfigExposed.EConfigVisibility.DEFAULT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo"
			+ " will vote on the pull request by updating the build status. Please note that if"
			+ " this option is enabled and there are findings added to the pull request, the build"
			+ " status will be updated to 'FAILED' and the pull request might not be merged depending"
			+ " on the set Bitbucket merge checks.")
	protected boolean findingsVotingEnabled = true;

	/**
	 * Whether Melnevo should post pull-request reviews (and add Melnevo as a
	 * reviewer) in addition to adding a build status.
	 */

	@ConfigExposed(
		name = "Enable pull request review",
		visibility = ConfigExposed.EConfigVisibility.EXPERT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo will vote on the pull request by posting a review, in"
			+ " addition to adding a build to the pull request. By enabling this option, Melnevo will"
			+ " be added as a reviewer to the pull request. Requires at least one voting option (voting"
			+ " for findings, test gaps or test coverage) to be enabled as well. Because Melnevo must"
			+ " act as a real Bitbucket user to be added as a reviewer, the connector's credentials must"
			+ " authenticate as a user: either a username and password (basic authentication), or a"
			+ " personal HTTP access token (bearer authentication). Project or repository access tokens"
			+ " do not work, because they authenticate as a synthetic principal that has no associated"
			+ " user.")
	protected boolean enablePullRequestReview = false;

	/** Whether we should add comments on the pull request. */
	@ConfigExposed(
		name = "Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments",
		visibility = ConfigExposed.EConfigVisibility.DEFAULT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo" + " will add inline comments for findings or test gaps as actual comments"
			+ " on the pull request.")
	protected boolean enableInlineCommentsAsPrComments = false;

	/** Whether we should add a Code Insight report for the pull request. */
	@ConfigExposed(
		name = "Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report",
		visibility = ConfigExposed.EConfigVisibility.DEFAULT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo"
			+ " will use the Bitbucket Code Insights reports to add comments for findings.")
	protected boolean enableCodeInsightsReport = true;

	/**
	 * Whether Melnevo should vote findings on pull requests with detailed
	 * comments.
	 */

	@ConfigExposed(
		name = "Enable Detailed Line Comments for Findings",
		visibility = ConfigExposed.EConfigVisibility.DEFAULT,
		changeRequiresReAnalysis = false,
		description = "When enabled, a Melnevo vote will carry a detailed"
			+ " comment for each generated finding that is annotated to the relevant line in"
			+ " the reviewed file.",
		dependentOptions = {
			INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
			INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
			"Aggregate Findings in Single Comment"
		}
	)
	protected boolean findingsDetailedLineCommentsEnabled = true;

	/**
	 * Whether Melnevo should vote test gaps on pull requests with detailed
	 * comments.
	 */
	@ConfigExposed(
		name = "Add Detailed Line Comments for Test Gaps",
		visibility = ConfigExposed.EConfigVisibility.DEFAULT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo will add"
			+ " a detailed comment for each method or function that is untested. Other constraints may"
			+ " have to be met before comments are added, such as pending build results or uploads.",
		dependentOptions = {
			INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
			INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
			"Aggregate Findings in Single Comment"
		}
	)
	protected boolean testGapLineCommentsEnabled = false;

	/**
	 * Unlike most options here, the name comes from the public constant, so code that looks the
	 * option up by ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME uses the same key that is shown
	 * to users.
	 */
	@ConfigExposed(
		name = ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME,
		visibility = ConfigExposed.EConfigVisibility.EXPERT,
		changeRequiresReAnalysis = false,
		description = "When enabled, Melnevo will add all enabled badges (e.g. Findings Badge, Test Gap Badge, etc.) in a pull request comment instead of adding the badges in the pull request description."
	)
	protected boolean addBadgesAsPullRequestComment = ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT;

	/**
	 * Built with the 10-minute build polling interval; the same instance supplies synchronizer
	 * trigger parameters and the derived polling interval further down.
	 */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule =
		new BuildCompletenessConnectorModule(BITBUCKET_SERVER_BUILD_POLLING_INTERVAL);

	/**
	 * Exposed to the connector configuration through the annotation; within this class it is only
	 * reachable through the test accessor at the end.
	 */
	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	/**
	 * Previous hook endpoint, replaced by {@link #BITBUCKET_HOOK_END_POINT}.
	 */
	private static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** The end point to forward hooks to. */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/** Constructor */
	public BitbucketServerRepositoryConnectorDescriptor() {
		// Java runs this class's field initializers right after this super call, so both connector
		// modules and all option defaults already exist before autoExpose runs.
		super(ERepositoryConnector.BITBUCKET_SERVER, LOGGER);

		// Must run in the constructor body, after field initialization, so the annotated option
		// fields and modules are seen with their default values.
		autoExpose();
	}

	/**
	 * Test-only constructor that sets a repository path without going through configuration.
	 */
	@VisibleForTesting
	BitbucketServerRepositoryConnectorDescriptor(String repositoryPath) {
		this();
		// Assigned directly, so the value is not lowercased unless initInternal is called
		// afterwards.
		this.repositoryPath = repositoryPath;
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// Only delegates to the base; the indices are the same as in the base class.
		super.configureIndices(indexCreator);
	}

	@Override
	protected void initInternal() {
		super.initInternal();
		// Runs after base initialization, so repositoryPath must already be set (a null path
		// throws here). Owner and repo are lowercased, for example "Proj/Repo" becomes
		// "proj/repo".
		repositoryPath = repositoryPath.toLowerCase();
	}

	/**
	 * Calls the base getRepositoryUri, not this class's override: the override itself calls
	 * getClient, so using it here would recurse without end. Each call resolves the external
	 * account again and returns a new client.
	 */
	private BitbucketServerClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		return new BitbucketServerClient(super.getRepositoryUri().toString(), credentials.username,
			credentials.password, LOGGER);
	}

	private String getRepositoryUriSubPath() {
		// Parses the stored (lowercased) path into owner and repo.
		BitbucketServerRepositoryIdentifier repositoryIdentifier =
			BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		// The owner is uppercased back into a Bitbucket project key. For example, path "proj/repo"
		// yields "PROJ/repos/repo".
		return repositoryIdentifier.getOwner().toUpperCase() + "/repos/" + repositoryIdentifier.getRepo();
	}


	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects", getRepositoryUriSubPath(),
			"commits/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Bound to the platform type so the static personal-repository helpers below can take it.
		PlatformRepositoryIdentifier repositoryIdentifier =
			BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath);

		String commitInPullRequestSuffix = "pull-requests/{mergeRequestId}/commits/{commitId}";

		// Personal repositories cannot use the projects/ scheme, because getRepositoryUriSubPath
		// would turn "~alice" into the key "~ALICE".
		if (isPersonalRepository(repositoryIdentifier)) {
			// Bitbucket has a special URL scheme for commits in personal repositories:
			// http://bitbucket.example:7990/users/<username>/repos/<repo>/pull-requests/<id>/commits/<sha>
			return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "users",
				extractUsernameFromPersonalRepository(repositoryIdentifier), "repos",
				repositoryIdentifier.getRepo(), commitInPullRequestSuffix);
		}

		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects", getRepositoryUriSubPath(),
			commitInPullRequestSuffix);
	}

	private static boolean isPersonalRepository(PlatformRepositoryIdentifier repositoryIdentifier) {
		// A project key such as "~alice" marks a user's personal repository; keys without the
		// leading "~" are normal projects.
		return repositoryIdentifier.getOwner().startsWith(PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	private static String extractUsernameFromPersonalRepository(
		PlatformRepositoryIdentifier repositoryIdentifier) {
		// Removes the marker prefix, so "~alice" yields "alice" for the users/ URL segment.
		return StringUtils.stripPrefix(repositoryIdentifier.getOwner(),
			PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	/**
	 * Overrides the base URI with the HTTP clone URL that the server reports for the repository.
	 * This costs one credential lookup and one remote call per invocation.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			BitbucketServerClient client = getClient();
			PlatformRepositoryIdentifier repositoryIdentifier =
				PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
			// Parses the clone URL taken from the server's repository response.
			return parseUri(BitbucketServerUtils.getHttpCloneUrlFromResponse(
				client.getBitbucketRepository(repositoryIdentifier)));
		} catch (ServiceCallException e) {
			// Service failures are rethrown as validation errors, so callers only deal with
			// ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Tests if the given Bitbucket server version is compatible to this
	 * implementation in Melnevo and throws otherwise.
	 */
	private void checkServerVersion() throws ConnectorValidationException {
		try {
			BitbucketServerClient client = getClient();
			// Fetched on each call; it is not cached between validations.
			String currentVersion = client.getServerVersion();
			Version minimumVersion = new Version(7, 0);
			// Uses the base comparison. A server below 7.0 is rejected with a message naming both
			// the required and the current version.
			if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
				throw new ConnectorValidationException(
					"Minimum required Bitbucket Server version is " + minimumVersion +
						". Please update your server from version " + currentVersion +
						" to be able to use this connector.");
			}
		} catch (ServiceCallException e) {
			// A failed version fetch also fails validation, so an unreachable server cannot pass
			// this check.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// Each URL is the configured base URL followed directly by the endpoint, with no separator
		// added here.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		BitbucketServerRepositoryIdentifier repositoryIdentifier =
			BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		BitbucketServerClient client = getClient();
		// A single fetch; every decision below is made on this snapshot of the repository's hooks.
		List<BitbucketServerWebHook> webHooks = client.getRepositoryWebHooks(repositoryIdentifier);

		// If a hook with the legacy URL exists, update it to the new URL.
		Optional<BitbucketServerWebHook> legacyMatchingHook = findLegacyWebhook(webHooks, legacyUrl);
		// The legacy hook is moved to the new URL and the method returns, so at most one hook is
		// changed per call.
		if (legacyMatchingHook.isPresent()) {
			client.updateRepositoryWebHook(repositoryIdentifier, legacyMatchingHook.get().id(), expectedUrl,
				EXPECTED_WEB_HOOK_EVENTS);
			return;
		}

		// If a valid hook exists, nothing to do.
		if (repositoryHasMatchingWebhook(webHooks, expectedUrl)) {
			return;
		}

		// If a hook with the new URL and the old hook events exists, add the
		// `pr:from_ref_updated` event to the hook.
		Optional<BitbucketServerWebHook> outdatedWebhook = findOutdatedWebhook(webHooks, expectedUrl);
		// Only a hook whose sole gap is pr:from_ref_updated gets patched. Inactive hooks, or hooks
		// missing two or more events, fall through to creating a separate new hook.
		if (outdatedWebhook.isPresent()) {
			client.updateRepositoryWebHook(repositoryIdentifier, outdatedWebhook.get().id(),
				expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
		} else {
			// Otherwise, create a new hook.
			client.createRepositoryWebHook(repositoryIdentifier, expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
		}
	}

	private static Optional<BitbucketServerWebHook> findLegacyWebhook(
		List<BitbucketServerWebHook> webHooks, String legacyUrl) {
		// Matches only active hooks on the legacy URL that already carry every expected event;
		// inactive or incomplete legacy hooks are ignored.
		return webHooks.stream().filter(hook -> hook.active() && legacyUrl.equals(hook.url()) &&
			CollectionUtils.asHashSet(hook.events()).containsAll(Arrays.asList(EXPECTED_WEB_HOOK_EVENTS))).findFirst();
	}

	private static boolean repositoryHasMatchingWebhook(List<BitbucketServerWebHook> webHooks,
		String... expectedUrl) {
		// Accepts several URLs, though the only call here passes one. Hooks may carry extra
		// events, because only containment of the expected events is checked.
		Set<String> validUrls = new HashSet<>(Arrays.asList(expectedUrl));
		return webHooks.stream().anyMatch(hook -> hook.active() && validUrls.contains(hook.url()) &&
			CollectionUtils.asHashSet(hook.events()).containsAll(Arrays.asList(EXPECTED_WEB_HOOK_EVENTS)));
	}

	private static Optional<BitbucketServerWebHook> findOutdatedWebhook(
		List<BitbucketServerWebHook> webHooks, String expectedUrl) {
		return webHooks.stream().filter(hook -> {
			// The expected events minus the hook's events. For example, a hook with the other six
			// events leaves {pr:from_ref_updated}, size 1, so it matches; a hook with no events
			// leaves seven and does not.
			Set<String> missingEvents =
				CollectionUtils.subtract(Arrays.asList(EXPECTED_WEB_HOOK_EVENTS), Arrays.asList(hook.events()));
			return hook.active() && expectedUrl.equals(hook.url()) && missingEvents.size() == 1 &&
				missingEvents.contains("pr:from_ref_updated");
		}).findFirst();
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		// Class returned for the trigger that posts votes and annotations on pull requests.
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The double cast through raw Class satisfies the declared generic bound. The compiler
		// does not check type arguments here, and nothing does at runtime.
		return (Class<? extends AnalysisStepBase>) (Class) BitbucketServerMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		// Bitbucket-specific step for retrieving changes.
		return BitbucketServerChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		// Bitbucket-specific step for persisting retrieved changes.
		return BitbucketServerChangePersister.class;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// Same raw-type cast as the synchronizer class above.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) BitbucketServerContentUpdater.class;
	}

	@Override
	protected boolean enableIgnoreWebhooksFromUserOption() {
		// Turns on the base option for ignoring web hooks from a given user.
		return true;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first; then the repository path format is checked before any network
		// access, so a malformed path fails without contacting the server.
		super.validate();
		// The factory turns a bad path into a ConnectorValidationException instead of a generic
		// exception.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(repositoryPath,
			ConnectorValidationException::new);
		// First remote call in validate; a server below 7.0 stops validation here.
		checkServerVersion();
		validateInlineCommentsOption();
		// Performs a second, separate version fetch whenever Code Insights reports are enabled.
		validateCodeInsightSupport();
	}

	/**
	 * Validates that if the detailed line comments for findings option is enabled,
	 * then at least one option needs to be selected to determine the type of inline
	 * comments
	 */
	private void validateInlineCommentsOption() throws ConnectorValidationException {
		// findingsIntegrationEnabled comes from the base class; line comments count only when both
		// flags are true. Test-gap line comments are not part of this check.
		boolean lineCommentsEnabled = findingsIntegrationEnabled && findingsDetailedLineCommentsEnabled;
		// For example, integration and detailed comments on, with both delivery options off, fails
		// validation. Turning either delivery option on passes.
		if (lineCommentsEnabled && !enableInlineCommentsAsPrComments && !enableCodeInsightsReport) {
			throw new ConnectorValidationException(
				"Option '" + "Enable Detailed Line Comments for Findings" + "' is enabled but neither '" +
					INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS + "' nor '" +
					INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT + "' is enabled. " +
					"Please choose at least one.");
		}
	}

	/**
	 * Verifies that the Bitbucket Server version is at least the minimum required
	 * version if Code Insight reports are enabled.
	 */
	private void validateCodeInsightSupport() throws ConnectorValidationException {
		// Without Code Insights reports, no version fetch is made at all.
		if (!enableCodeInsightsReport) {
			// No validation needed if Code Insights reports are not enabled
			return;
		}
		try {
			// Minimum bitbucket server version required to support Code Insights reports
			Version minimumVersionForCodeInsightsReports = new Version(5, 15);
			BitbucketServerClient client = getClient();
			String bitbucketServerVersion = client.getServerVersion();
			if (isOutdatedServerVersion(minimumVersionForCodeInsightsReports, bitbucketServerVersion)) {
				throw new ConnectorValidationException("The configured Bitbucket Server installation with version '" +
					bitbucketServerVersion + "' is not compatible with code insights reports. " +
					"Please disable the option '" + INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT + "'.");
			}
		} catch (ServiceCallException sce) {
			// Unlike checkServerVersion, the failure message points to the pull request comment
			// option as an alternative.
			throw new ConnectorValidationException(
				"Could not fetch Bitbucket Server version to validate use of of code insights reports. " +
					"If this issue persists, consider disabling the option '" +
					INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT +
					"' in favor of '" + INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS + "'.", sce);
		}
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Base parameters are set first; the two flags below are added under their option names as
		// keys.
		super.setConnectorParameters(triggerBuilder, triggerCreator);

		// The trigger reads this flag by the option's name, so renaming the constant changes the
		// parameter key.
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
			enableInlineCommentsAsPrComments);
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
			enableCodeInsightsReport);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// Base synchronizer parameters go first, then the build-completeness parameters are added
		// to the same trigger.
		super.setPullRequestSynchronizerParameters(trigger);
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// Combines the base merge request polling interval with the module's 10-minute build
		// polling interval.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override
	protected boolean supportsTestRelatedVoting() {
		// Turns on the base class's test-related voting support for this connector.
		return true;
	}

	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		return metricBadgesModule;
	}
}
