/*
 * Describes a Bitbucket Server repository connector: its user-facing options, the links it builds
 * to commits and pull requests, and the steps and triggers it plugs into the analysis. Each server
 * call builds a new BitbucketServerClient from resolved credentials and the configured base URI.
 * These calls fetch the repository clone URL, read the server version and list, create or update
 * repository web hooks. validate() checks the repository name, the server version and how the
 * inline-comment options combine. setCommonParameters passes the two inline-comment choices on to
 * every trigger, keyed by their option names.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration of a repository hosted on BitBucket for continuous analysis by Melnevo.
 */
@ConnectorDescriptor
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** Logger used to debug the descriptor. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * An owner starting with this prefix marks a user's personal repository, whose web pages live
	 * under "users/<name>/repos" rather than "projects/<KEY>/repos".
	 */
	private static final String PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX = "~";

	/**
	 * Can be set to true to disable the deletion of comments that have replies.
	 */
	public static final boolean DISABLE_COMMENT_WITH_REPLY_DELETION = Boolean.getBoolean(
			"com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion");

	/**
	 * Read once when the class loads; if the system property is unset or not a number,
	 * Long.getLong falls back to 5.
	 */
	public static final long MERGE_REQUEST_UPDATE_DELAY_SECONDS = Long.getLong(
			"com.melnevo.mergerequest.bitbucket.server.update-delay-seconds", 5);

	/**
	 * Used both as the exposed option name and, for the constants below, as a trigger parameter
	 * key, so renaming one changes what stored configurations and triggers look up.
	 */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	/**
	 * Both inline-comment option names are also listed in the dependentOptions of the
	 * detailed-line-comments option and used as keys in setCommonParameters.
	 */
	public static final String INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS = "Add Detailed Line Comments For Findings as Pull Request Comments";
	public static final boolean INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT = false;

	/**
	 * Defaults to true, so new configurations send line comments as a Code Insights report rather
	 * than as pull request comments.
	 */
	public static final String INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT = "Add Detailed Line Comments For Findings as Code Insights Report";
	public static final boolean INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT = true;

	public static final String ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME = "Add badges in a pull request comment";

	public static final boolean ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT = false;

	@ConfigExposed(name = "Enable Voting for Findings", visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by updating the build status. Please note that if this option is enabled and there are findings added to the pull request, the build status will be updated to 'FAILED' and the pull request might not be merged depending on the set Bitbucket merge checks.")
	protected boolean findingsVotingEnabled = true;

	@ConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by posting a review, in addition to adding a build to the pull request. By enabling this option, Melnevo will be added as a reviewer to the pull request. Requires at least one voting option (voting for findings, test gaps or test coverage) to be enabled as well.")
	protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

	/**
	 * Together with enableCodeInsightsReport, at least one must be true whenever detailed line
	 * comments are active, or validate() fails.
	 */
	@ConfigExposed(name = INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add inline comments for findings or test gaps as actual comments on the pull request.")
	protected boolean enableInlineCommentsAsPrComments = INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT;

	@ConfigExposed(name = INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will use the Bitbucket Code Insights reports to add comments for findings.")
	protected boolean enableCodeInsightsReport = INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT;
	
	/**
	 * Only has an effect together with findingsIntegrationEnabled; both must be true before
	 * validateInlineCommentsOption requires one of the two delivery channels.
	 */
	@ConfigExposed(name = "Enable Detailed Line Comments for Findings", visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.", dependentOptions = { INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT, "Aggregate Findings in Single Comment" })
	protected boolean findingsDetailedLineCommentsEnabled = true;

	@ConfigExposed(name = ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add all enabled badges (e.g. Findings Badge, Test Gap Badge, etc) in a pull request comment instead of adding the badges in the pull request description.")
	protected boolean addBadgesAsPullRequestComment = ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT;

	/**
	 * Each descriptor gets its own empty configuration object, so badge settings are never shared
	 * between instances.
	 */
	@ConfigExposed(name = "Badges for Metrics", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Metrics which should be tracked in merge requests via badges.")
	protected MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();

	@ConfigExposed(name = "Badges for Metric Groups", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Metrics which should be included in a summarized badge for their group in merge requests.")
	protected MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

	/** Web hook events that a configured web hook must deliver to Melnevo. */
	private static final String[] EXPECTED_WEB_HOOK_EVENTS = { "repo:refs_changed", "pr:from_ref_updated", "pr:opened",
			"pr:modified", "pr:merged", "pr:declined", "pr:deleted" };

	/** @see #BITBUCKET_HOOK_END_POINT */
	private static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/**
	 * URL path (relative to the server's base URL) that accepts Bitbucket Server web hook events.
	 */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/** Constructor */
	public BitbucketServerRepositoryConnectorDescriptor() {
		// Java runs the field initializers after this super call returns, so autoExpose sees the
		// option fields already holding their defaults.
		super(ERepositoryConnector.BITBUCKET_SERVER, LOGGER);
		autoExpose();
	}

	/**
	 * Sets repositoryName without lowercasing it; it is only lowercased once initInternal runs.
	 */
	@VisibleForTesting
	BitbucketServerRepositoryConnectorDescriptor(String repositoryName) {
		this();
		this.repositoryName = repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// Added after the base indices, so the project also gets a store for Bitbucket web hook
		// events.
		indexCreator.createProjectIndex(BitbucketServerWebhookEventIndex.class);
	}

	/** Returns the readable name of the Bitbucket Server connector. */
	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal() {
		super.initInternal();
		// repositoryName must be non-null here; lowercasing it matches
		// BitbucketServerRepositoryIdentifier, which lowercases owner and repo as well.
		repositoryName = repositoryName.toLowerCase();
	}

	/**
	 * Creates a new client on every call, so each validation step or hook check opens its own
	 * session with freshly resolved credentials.
	 */
	private BitbucketServerClient getClient() throws ConnectorValidationException {
		ExternalCredentials credentials = resolveExternalCredentials();
		// Uses super.getRepositoryUri() on purpose: the override in this class itself calls
		// getClient(), so calling it here would recurse without end.
		return new BitbucketServerClient(super.getRepositoryUri().toString(), credentials.username, credentials.password, LOGGER);
	}

	private String getRepositoryUriSubPath() {
		BitbucketServerRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryName(repositoryName);
		// The owner is uppercased only for the URL; for example, owner "proj" and repo "my-repo"
		// give "PROJ/repos/my-repo".
		return repositoryIdentifier.getOwner().toUpperCase() + "/repos/" + repositoryIdentifier.getRepo();
	}

	/** {@inheritDoc} */
	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the base URI, "projects", the sub-path and the commit suffix, leaving {commitId}
		// as a placeholder to fill in later.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects", getRepositoryUriSubPath(), "commits/{commitId}");
	}

	/** {@inheritDoc} */
	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		PlatformRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryName(repositoryName);

		// Keeps {mergeRequestId} and {commitId} as placeholders; both link layouts share this
		// suffix.
		String commitInPullRequestSuffix = "pull-requests/{mergeRequestId}/commits/{commitId}";
		// For an owner such as "~someuser", the link becomes
		// base/users/someuser/repos/<repo>/pull-requests/..., and the owner is not uppercased.
		if (isPersonalRepository(repositoryIdentifier)) {
			return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "users",
					extractUsernameFromPersonalRepository(repositoryIdentifier), "repos",
					repositoryIdentifier.getRepo(), commitInPullRequestSuffix);
		}
		// Non-personal repositories use the same project path as the commit link, with the owner
		// uppercased.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects", getRepositoryUriSubPath(), commitInPullRequestSuffix);
	}

	private static boolean isPersonalRepository(PlatformRepositoryIdentifier repositoryIdentifier) {
		return repositoryIdentifier.getOwner().startsWith(PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	private static String extractUsernameFromPersonalRepository(PlatformRepositoryIdentifier repositoryIdentifier) {
		// Removes the leading "~" so that only the user name goes into the link.
		return StringUtils.stripPrefix(repositoryIdentifier.getOwner(), PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	/** {@inheritDoc} */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Makes a network round trip on every call, so callers should not expect a cached value.
		try {
			// Uses the HTTP clone URL reported by the server for the repository
			return parseUri(BitbucketServerUtils.getHttpCloneUrlFromResponse(
					getClient()
					.getBitbucketRepository(PlatformRepositoryIdentifier.fromRepositoryName(repositoryName))));
		} catch (ServiceCallException e) {
			// Wraps any service failure so that callers only have to handle
			// ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	private void checkServerVersion() throws ConnectorValidationException {
		try {
			String currentVersion = getClient().getServerVersion();
			// Servers reporting a version below 7.0 are rejected during validate().
			Version minimumVersion = new Version(7, 0);
			if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
				throw new ConnectorValidationException(
						"Minimum required Bitbucket Server version is " + minimumVersion + ". Please update your "
								+ "server from version " + currentVersion
								+ " to be able to use this connector.");
			}
		} catch (ServiceCallException e) {
			// An unreachable server or a failed version request also counts as a validation
			// failure.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Inspects the Bitbucket Server repository and ensures that a WebHook is configured that contains all required
	 * event types and targets this server instance.
	 */
	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// Hooks pointing at the old endpoint are recognised by this URL so they can be moved to
		// the current one.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;

		BitbucketServerRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier.fromRepositoryName(repositoryName);
		BitbucketServerClient client = getClient();
		// The hook list is fetched once, and every branch below decides from this snapshot, making
		// at most one write per call.
		List<BitbucketServerWebHook> webHooks = client.getRepositoryWebHooks(repositoryIdentifier);

		// The legacy hook is checked first, so an old hook is moved to the new URL instead of a
		// second hook being created next to it.
		Optional<BitbucketServerWebHook> legacyMatchingHook = findLegacyWebhook(webHooks, legacyUrl);
		if (legacyMatchingHook.isPresent()) {
			// Rewrites the URL and resets the event list in one update.
			client.updateRepositoryWebHook(repositoryIdentifier,
					legacyMatchingHook.get().id(), expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
			return;
		}

		// An active hook with the expected URL and at least all expected events needs no change;
		// extra events are allowed.
		if (repositoryHasMatchingWebhook(webHooks, expectedUrl)) {
			return;
		}

		// A hook still delivering the old event set is updated in place rather than duplicated.
		Optional<BitbucketServerWebHook> outdatedHook = findOutdatedWebhook(webHooks, expectedUrl);
		if (outdatedHook.isPresent()) {
			client.updateRepositoryWebHook(repositoryIdentifier,
					outdatedHook.get().id(), expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
			return;
		}

		// Everything else failed, create new hook
		client.createRepositoryWebHook(repositoryIdentifier, expectedUrl, EXPECTED_WEB_HOOK_EVENTS);		
	}

	private Optional<BitbucketServerWebHook> findLegacyWebhook(List<BitbucketServerWebHook> webHooks,
			String legacyUrl) {
		// Only active legacy hooks that already carry every expected event qualify; any other
		// legacy hook is left as it is.
		return webHooks.stream().filter(hook -> hook.active() && legacyUrl.equals(hook.url())
				&& CollectionUtils.asHashSet(hook.events()).containsAll(Arrays.asList(EXPECTED_WEB_HOOK_EVENTS))).findFirst();
	}

	private static boolean repositoryHasMatchingWebhook(List<BitbucketServerWebHook> webHooks,
			String... expectedUrl) {
		// Accepts several URLs, but ensureHookIsConfigured passes exactly one.
		Set<String> validUrls = new HashSet<>(Arrays.asList(expectedUrl));

		return webHooks.stream().anyMatch(hook -> hook.active() && validUrls.contains(hook.url())
				&& CollectionUtils.asHashSet(hook.events()).containsAll(Arrays.asList(
						EXPECTED_WEB_HOOK_EVENTS)));
	}

	private Optional<BitbucketServerWebHook> findOutdatedWebhook(List<BitbucketServerWebHook> webHooks,
			String expectedUrl) {
		return webHooks.stream().filter(hook -> {
			// Holds the expected events the hook lacks; events the hook has beyond these do not
			// count.
			Set<String> missingEvents = CollectionUtils.subtract(
					Arrays.asList(EXPECTED_WEB_HOOK_EVENTS), Arrays.asList(hook.events()));
			// Matches only if the single missing event is "pr:from_ref_updated"; a hook that lacks
			// it plus "pr:opened" has two missing events and is not treated as outdated.
			return hook.active() && expectedUrl.equals(hook.url()) && missingEvents.size() == 1
					&& missingEvents.contains("pr:from_ref_updated");
		}).findFirst();
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// Casting through the raw Class lets the class literal be returned under the declared
		// wildcard type; the warnings are suppressed for that.
		return (Class<? extends AnalysisStepBase>) (Class) BitbucketServerMergeRequestSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return BitbucketServerChangeRetriever.class;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean enableIgnoreWebhooksFromUserOption() {
		// Returning true turns on the base class's option to ignore web hooks sent by a given
		// user.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Fails fast on a malformed repository name before any server call is made.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName, ConnectorValidationException::new);

		// Runs before the option checks, so an unreachable or too-old server is reported first.
		checkServerVersion();

		// Option checks come last; validateCodeInsightSupport may query the server version a
		// second time.
		validateInlineCommentsOption();
		validateCodeInsightSupport();
	}

	private void validateInlineCommentsOption() throws ConnectorValidationException {
		// Example: with findings integration and detailed line comments on, but both delivery
		// options off, validation throws; if either of the first two is off, the delivery options
		// are not checked.
		boolean lineCommentsEnabled = findingsIntegrationEnabled && findingsDetailedLineCommentsEnabled;
		if (lineCommentsEnabled && !enableInlineCommentsAsPrComments && !enableCodeInsightsReport) {
			throw new ConnectorValidationException(
					"Option 'Enable Detailed Line Comments for Findings' is enabled but neither 'Add Detailed Line Comments For Findings as Pull Request Comments' nor 'Add Detailed Line Comments For Findings as Code Insights Report' is enabled. Please choose at least one.");
		}
	}

	private void validateCodeInsightSupport() throws ConnectorValidationException {
		// No server call is made when Code Insights reports are disabled.
		if (!enableCodeInsightsReport) {
			return;
		}

		try {
			// Code Insights reports need at least server version 5.15.
			Version minimumVersionForCodeInsightsReports = new Version(5, 15);

			BitbucketServerClient client = getClient();
			String bitbucketServerVersion = client.getServerVersion();
			if (isOutdatedServerVersion(minimumVersionForCodeInsightsReports, bitbucketServerVersion)) {
				throw new ConnectorValidationException("The configured Bitbucket Server installation with version '"
						+ bitbucketServerVersion
						+ "' is not compatible with code insights reports. Please disable the option 'Add Detailed Line Comments For Findings as Code Insights Report'.");
			}
		} catch (ServiceCallException sce) {
			// The message points to pull request comments as the alternative if the version cannot
			// be fetched.
			throw new ConnectorValidationException("Could not fetch Bitbucket Server version to validate use of of code insights reports. If this issue persists, consider disabling the option 'Add Detailed Line Comments For Findings as Code Insights Report' in favor of 'Add Detailed Line Comments For Findings as Pull Request Comments'.", sce);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.setCommonParameters(triggerBuilder, triggerCreator);

		// Triggers read these values under the option names as keys, so they must stay in step
		// with the @ConfigExposed names.
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
				enableInlineCommentsAsPrComments);
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
				enableCodeInsightsReport);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean requiresBuildCompleteness() {
		// Returning true tells the base class that this connector requires build completeness.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean supportsTestRelatedVoting() {
		// Returning true lets test-related voting, such as for test gaps or coverage, be
		// configured for this connector.
		return true;
	}
}
