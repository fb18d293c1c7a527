package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndexSynchronizer;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;

import java.io.Serial;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * GitHub App configuration for SSO authentication.
 */
@ExportToTypeScript
@Option(id = "auth.github.application", name = "GitHub Application", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.GITHUB, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class GitHubApplicationDescription implements ISsoAuthenticatorOption {

	private static final Logger LOGGER = LogManager.getLogger(GitHubApplicationDescription.class);
	@Serial
	private static final long serialVersionUID = 1L;
	public static final String ALLOWED_ORGANIZATIONS_FOR_SSO_OPTION_NAME = "Allowed Organizations for SSO";
	public static final String DEFAULT_GROUPS_FOR_IMPORTED_USERS_OPTION_NAME = "Default groups for imported users";

	/**
	 * Excluded from serialisation.
	 */
	private transient GitHubApplicationValidator gitHubApplicationValidator;

	/**
	 * Set to true when during the integration of the new option with the existing config it turns out that an update of
	 * the GitHub application installations index in {@link GitHubInstallationIndex} is necessary.
	 */
	@JsonIgnore
	private boolean shouldSynchronizeInstallationIndex = false;

	@JsonIgnore
	private @Nullable String previousAppId = null;

	/**
	 * Base URL of the GitHub server this app is registered on.
	 */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(name = "GitHub URL")
	public String serverUrl = "https://github.com/";

	/**
	 * The ID of the GitHub app.
	 */
	@JsonProperty("appId")
	@OptionFieldDescription(name = "ID of the GitHub App")
	public String appId;

	/**
	 * Name for the GitHub app as shown in {@code https://github.com/apps/URL_NAME}
	 */
	@JsonProperty("urlName")
    @OptionFieldDescription(name = "App Name (as used in the URL)")
    public String urlName;

	/**
	 * Content of the private key downloaded from GitHub that is used to authenticate to the GitHub API.
	 */
	@JsonProperty("privateKey")
	@MultilineOption
    @OptionFieldDescription(name = "Application private key (PEM)")
    public String privateKey;

	/**
	 * Secret used by GitHub to generate the HMAC sent to our webhook. This is used to secure the webhook calls, ensuring that they actually come from GitHub.
	 */
	@JsonProperty("webhookSecret")
    @OptionFieldDescription(name = "Secret used for securing webhook calls (optional)")
    @PasswordOption
    public String webhookSecret;

	/**
	 * The OAuth client id.
	 */
	@JsonProperty("clientId")
    @OptionFieldDescription(name = "OAuth client id")
    public String clientId;

	/**
	 * The OAuth client secret.
	 */
	@JsonProperty("clientSecret")
    @OptionFieldDescription(name = "OAuth client secret")
    @PasswordOption
    public String clientSecret;

	/**
	 * This option will skip the check if the current user is a collaborator in the selected repository. Enabled by
	 * default only in dev mode.
	 */
	@JsonProperty("skipCollaboratorCheck")
    @OptionFieldDescription(name = "Skip check if the current user is a collaborator during project creation")
    public boolean skipCollaboratorCheck = EFeatureToggle.ENABLE_DEV_MODE.isEnabled();

	/**
	 * true if GitHub should be used for single-sign-on (SSO) for this server.
	 */
	@JsonProperty("useForSso")
    @OptionFieldDescription(name = "Use GitHub for Single sign-on (SSO)")
    public boolean useForSso = true;

	/**
	 * User-given display name for the login button.
	 */
	@JsonProperty("loginButtonDisplayName")
    @OptionFieldDescription(name = "Display name for the login button")
    public String loginButtonDisplayName;

	/**
	 * true if a new user should be created when a user logs in for the first time.
	 */
	@JsonProperty("createUserOnFirstLogin")
    @OptionFieldDescription(name = "Create a new user on first login")
    public boolean createUserOnFirstLogin = true;

	/**
	 * Comma-separated list of organizations whose members are allowed to login with SSO. If this option is not set,
	 * logins will not be possible. Note: When saving the application, no validation is performed to check whether the
	 * organizations exist, so make sure you have entered them correctly.
	 */
	@JsonProperty("allowedOrganizations")
    @OptionFieldDescription(name = ALLOWED_ORGANIZATIONS_FOR_SSO_OPTION_NAME, description = "Comma-separated list of organizations whose members are allowed to login with SSO. If this option is not set, logins will not be possible. Note: When saving the application, no validation is performed to check whether the organizations exist, so make sure you have entered them correctly.")
    public String allowedOrganizations;

    /**
     * Comma-separated list of groups that should be assigned to every user automatically.
     */
    @JsonProperty("groups")
    @OptionFieldDescription(name = DEFAULT_GROUPS_FOR_IMPORTED_USERS_OPTION_NAME)
    public String groups;

    /**
     * When enabled, team memberships are synchronized to Melnevo groups on login.
     * Team memberships are fetched from all allowed organizations and mapped to Melnevo
     * groups with the configured prefix.
     */
    @JsonProperty("syncTeamsOnLogin")
    @OptionFieldDescription(name = "Synchronize GitHub teams on login", description = "When enabled, team memberships are synchronized to Melnevo groups on login. Team memberships are fetched from all allowed organizations and mapped to Melnevo groups. Users are added to both default groups and team-based groups.", dependentOptions = {
            "createTeamGroupsAutomatically", "teamGroupPrefix", "teamSyncIntervalMinutes", "updateSchedule" })
    public boolean syncTeamsOnLogin = false;

    /**
     * When enabled, Melnevo groups are automatically created for GitHub teams if they don't exist.
     * <p>
     * This option requires 'Synchronize GitHub teams on login' to be enabled.
     */
    @JsonProperty("createTeamGroupsAutomatically")
    @OptionFieldDescription(name = "Create team groups automatically", description = "When enabled, Melnevo groups are automatically created for GitHub teams if they do not exist. This option requires 'Synchronize GitHub teams on login' to be enabled.")
    public boolean createTeamGroupsAutomatically = false;

    /**
     * Prefix to add to GitHub team names when creating or matching Melnevo groups.
     * For example, with prefix "github-", team "developers" becomes group "github-developers".
     */
    @JsonProperty("teamGroupPrefix")
    @OptionFieldDescription(name = "Team group prefix", description = "Prefix to add to GitHub team names when creating or matching Melnevo groups. For example, with prefix 'github-', team 'developers' becomes group 'github-developers'.")
    public String teamGroupPrefix = "github-";

    /**
     * Schedule for the automatic team synchronization.
     */
    @JsonProperty("updateSchedule")
    @OptionFieldDescription(name = "Schedule for syncing GitHub team")
    @ScheduleOption(triggerClass = GitHubAuthorizationSynchronizeTriggerAuto.class)
    public String updateSchedule = "";

    @Override
    public String validate(IStorageInfo backgroundStorageInfo, InstanceConfiguration configuration) throws StorageException {
		initValidator();
		// A null result from the validator path means the option is accepted; any returned string
		// is shown as the validation error.
		return gitHubApplicationValidator.validate(backgroundStorageInfo).orElse(null);
	}

	/**
	 * Validates the GitHub application.
	 *
	 * @return An empty {@link Optional} if the validation was successful, or the error message if the validation failed.
	 */
	public Optional<String> validateApplication() {
		initValidator();
		return gitHubApplicationValidator.validateApplication();
	}

	/**
	 * Lazily initializes the validator.
	 */
	private void initValidator() {
		// The validator is transient and excluded from serialisation, so after deserialisation it
		// is null and must be recreated on first use.
		if (gitHubApplicationValidator == null) {
			gitHubApplicationValidator = new GitHubApplicationValidator(this);
		}
	}

	@Override
    public Optional<String> buildRedirectionLink(URI redirectUri, @Nullable String targetPage, String sessionKey,
                                                 OAuthStateIndex oAuthStateIndex) throws StorageException {
		// A link is only built when SSO is enabled and the application validates without error;
		// otherwise the empty result means this app offers no login button target.
		if (useForSso && validateApplication().isEmpty()) {
			String csrfToken = OAuthStateUtils.generateCSRFToken();
			// The CSRF token is bound to the session key before redirecting, so the callback can
			// check that the returned state belongs to the same session.
			OAuthStateUtils.storeCsrfToken(csrfToken, sessionKey, oAuthStateIndex);
			// App ID and server URL travel in the state so the callback can tell which of several
			// configured GitHub apps started the flow.
			State secureState = new State(appId, serverUrl, targetPage, csrfToken);

			// @formatter:off
			String oauthUrl = StringUtils.ensureEndsWith(serverUrl, "/")
					 + "login/oauth/authorize?client_id="
					 + clientId
                     + "&state=" + secureState.toQueryString();
			// @formatter:on
			return Optional.of(oauthUrl);
		}
		return Optional.empty();
	}

	/**
	 * The state object passed to GitHub in the SSO flow (and back again as authorization response).
	 */
	public record State(String appId, String serverUrl, @Nullable String redirectionTarget, String csrfToken) {

		/**
		 * Deserializes a GitHub SSO state from its query string representation.
		 */
		public static State fromQueryString(String queryString) throws SolmeRioException {
			final byte[] decoded;
			try {
				// Invalid Base64 input raises IllegalArgumentException, which is rethrown as a
				// checked SolmeRioException so callers handle a malformed state like other
				// processing failures.
				decoded = Base64.getDecoder().decode(queryString);
			} catch (IllegalArgumentException e) {
				throw new SolmeRioException("Query string is not base64 encoded: %s".formatted(queryString), e);
			}
			String json = new String(decoded, StandardCharsets.UTF_8);
			return JsonUtils.deserializeFromJson(json, State.class);
		}

		/**
		 * Converts this state to a string that can be safely put in a redirect URL query parameter.
		 */
		public String toQueryString() {
			String json = JsonUtils.serializeToJSON(this);
			// Base64 keeps the JSON free of quotes and braces, but '+', '/' and '=' can still
			// occur, so the result is additionally URL-encoded for the query parameter.
			String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
			return UrlUtils.encodeQueryParameter(encoded);
		}
	}

	/**
	 * Throws NumberFormatException when appId is null or not a decimal number; the field itself is
	 * stored as a string.
	 */
	long getAppId() throws NumberFormatException {
		return Long.parseLong(appId);
	}

	/**
	 * Returns the URL of the GitHub API to use.
	 */
	public String getApiServer() {
		return GitHubUtils.getApiBaseUrl(serverUrl);
	}

	/**
	 * Returns true if this app belongs to public GitHub or false if it belongs to a GitHub enterprise server
	 */
	public boolean isPublicGitHub() {
		return GitHubUtils.isPublicGitHub(serverUrl);
	}

	/**
	 * Returns the groups for the default user groups for imported users.
	 */
	public List<String> getGroups() {
		if (StringUtils.isEmpty(groups)) {
			return Collections.emptyList();
		}
		// Blank entries are dropped, so "a, ,b," yields [a, b] and an all-comma value yields an
		// empty list.
		return Arrays.stream(groups.split(",")).map(String::trim).filter(group -> !group.isEmpty())
				.toList();
	}

	/**
	 * Returns the list of organizations the members of which are allowed to login with this app, or an empty list if
	 * the list was not configured.
	 */
	public List<String> getAllowedOrganizations() {
		// An empty list here means no organization is allowed, which per the option description
		// blocks all SSO logins.
		if (StringUtils.isEmpty(allowedOrganizations)) {
			return Collections.emptyList();
		}
		return Arrays.stream(allowedOrganizations.split(",")).map(String::trim)
				.filter(organization -> !organization.isEmpty()).toList();
	}

	@Override
	public String getDisplayName() {
		return loginButtonDisplayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.GITHUB;
	}

	@Override
	public void integrateExistingOption(IOption existingOption) {
		// A null existing option means this app is new, so its installations must be indexed after
		// saving.
		if (existingOption == null) {
			shouldSynchronizeInstallationIndex = true;
			return;
		}

		// Options of another type carry nothing to compare, so the flags keep their current
		// values.
		if (!(existingOption instanceof GitHubApplicationDescription existingApplicationDescription)) {
            return;
        }

		// Changing server URL or app ID makes the indexed installations refer to a different app;
		// the old ID is remembered so its entries can be removed. This comparison throws if
		// serverUrl or appId is null.
		if (!(serverUrl.equals(existingApplicationDescription.serverUrl)) || !(appId.equals(existingApplicationDescription.appId))) {
            previousAppId = existingApplicationDescription.appId;
            shouldSynchronizeInstallationIndex = true;
        }
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer) throws StorageException {
		// Only runs when integrateExistingOption found the app new or changed.
		if (!shouldSynchronizeInstallationIndex) {
			return;
		}
		LOGGER.debug("Updating GitHub app with ID {} in installation index", previousAppId);
		GitHubInstallationIndex installationIndex = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);
		if (previousAppId != null) {
			// The old app's entries are removed before resynchronizing so installations of the
			// replaced app do not linger under its former ID.
			installationIndex.removeApp(previousAppId);
		}
		try {
			GitHubInstallationIndexSynchronizer.performSynchronisationWithAppSpecificClient(installationIndex,
                    new GitHubAppClient(this, indexLayer.openGlobalIndex(AccessTokenIndex.class), LOGGER), LOGGER);
			// The flag is reset only on success; after a failed service call it stays set, so a
			// later modification retries the synchronization.
			shouldSynchronizeInstallationIndex = false;
		} catch (ServiceCallException e) {
			LOGGER.atError().withThrowable(e).log(
				"Synchronization of GitHub installation index failed for GitHub App {} (id: {}, URL: {})", urlName,
					appId, serverUrl);
		}
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String id) throws StorageException {
        // Installations are keyed by app ID, so deleting the option also drops its installation
        // entries.
        indexLayer.openGlobalIndex(GitHubInstallationIndex.class).removeApp(appId);
    }

	@TestOnly
	void setGitHubApplicationValidator(GitHubApplicationValidator gitHubApplicationValidator) {
		this.gitHubApplicationValidator = gitHubApplicationValidator;
	}

}
