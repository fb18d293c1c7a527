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
 * The configuration for a single GitHub App
 */
@ExportToTypeScript
@Option(id = "auth.github.application", name = "GitHub Application", type = EOptionType.SERVER, multiOption = true,
		category = EOptionCategory.GITHUB, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class GitHubApplicationDescription implements ISsoAuthenticatorOption {

	/**
	 * Also passed to the app client and the synchronizer, so their messages share this logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(GitHubApplicationDescription.class);

	private static final long serialVersionUID = 1L;

	public static final String ALLOWED_ORGANIZATIONS_FOR_SSO_OPTION_NAME = "Allowed Organizations for SSO";

	public static final String DEFAULT_GROUPS_FOR_IMPORTED_USERS_OPTION_NAME = "Default groups for imported users";

	/**
	 * Created lazily by initValidator and not serialized, so it is null after deserialization
	 * until first use.
	 */
	transient private GitHubApplicationValidator gitHubApplicationValidator;

	/**
	 * Whether the installation index needs an update after this application is added or modified. This field should not
	 * be serialized as it must always be false initially for newly added applications.
	 */
	@JsonIgnore
	private boolean shouldSynchronizeInstallationIndex = false;

	/**
	 * The app ID before modification. Used to clean invalid entries from the installation index. This field should
	 * not be serialized as it is only relevant during validation and must be reset for each new application.
	 */
	@JsonIgnore
	private @Nullable String previousAppId = null;

	/**
	 * The URL under which the GitHub server is reachable.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "GitHub URL")
	public String serverUrl = "https://github.com/";

	/**
	 * The unique ID for the App
	 */
	@JsonProperty
	@OptionFieldDescription(name = "ID of the GitHub App")
	public String appId;

	/**
	 * The URL name for the app
	 */
	@JsonProperty
	@OptionFieldDescription(name = "App Name (as used in the URL)")
	public String urlName;

	/**
	 * The key used to sign authorization tokens
	 */
	@JsonProperty
	@MultilineOption
	@OptionFieldDescription(name = "Application private key (PEM)")
	public String privateKey;

	/** Secret used for authenticating webhook calls by GitHub. */
	@JsonProperty
	@OptionFieldDescription(name = "Secret used for securing webhook calls (optional)")
	@PasswordOption
	public String webhookSecret;

	/**
	 * The client id of the app.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "OAuth client id")
	public String clientId;

	/**
	 * A secret key for the application.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "OAuth client secret")
	@PasswordOption
	public String clientSecret;

	/**
	 * Whether to skip the collaborator check during project creation in the used GitHub application.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Skip check if the current user is a collaborator during project creation")
	public boolean skipCollaboratorCheck = EFeatureToggle.ENABLE_DEV_MODE.isEnabled();

	/**
	 * Whether single sign-on with GitHub should be possible.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Use GitHub for Single sign-on (SSO)")
	public boolean useForSso = true;

	/**
	 * The name displayed on the GitHub Single sign-on login button.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Display name for the login button")
	public String loginButtonDisplayName;

	/**
	 * Whether a user should be created on the fly when they login for the first time.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Create a new user on first login")
	public boolean createUserOnFirstLogin = true;
	
	/**
	 * Comma-separated list of organizations whose members are allowed to login using SSO.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Allowed Organizations for SSO", description = "Comma-separated list of " +
			"organizations whose members are allowed to login with SSO. If this option is not set, logins will " +
			"not be possible. Note: When saving the application, no validation is performed to check whether the " +
			"organizations exist, so make sure you have entered them correctly.")
	public String allowedOrganizations;

	/**
	 * Comma-separated default groups for imported users; see getGroups for how they are parsed.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Default groups for imported users")
	public String groups;

	/**
	 * Whether to synchronize GitHub teams to Melnevo groups on login.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Synchronize GitHub teams on login",
			description = "When enabled, team memberships are synchronized to Melnevo groups on login. " +
					"Team memberships are fetched from all allowed organizations and mapped to Melnevo groups. " +
					"Users are added to both default groups and team-based groups.",
			dependentOptions = {"createTeamGroupsAutomatically", "teamGroupPrefix", "teamSyncIntervalMinutes",
					"updateSchedule"}
	)
	public boolean syncTeamsOnLogin = false;

	/**
	 * Whether to create Melnevo groups automatically for GitHub teams that don't exist in Melnevo.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Create team groups automatically",
			description = "When enabled, Melnevo groups are automatically created for GitHub teams if they do not " +
					"exist. This option requires 'Synchronize GitHub teams on login' to be enabled."
	)
	public boolean createTeamGroupsAutomatically = false;

	/**
	 * Prefix to add to GitHub team names when syncing to Melnevo groups.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Team group prefix",
			description = "Prefix to add to GitHub team names when creating or matching Melnevo groups. " +
					"For example, with prefix 'github-', team 'developers' becomes group 'github-developers'."
	)
	public String teamGroupPrefix = "github-";

	/**
	 * Schedule for the automatic team synchronization.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Schedule for syncing GitHub team"
	)
	@ScheduleOption(
			triggerClass = GitHubAuthorizationSynchronizeTriggerAuto.class
	)
	public String updateSchedule = "";

	/**
	 * Returns null when the validator reports no error.
	 */
	@Override
	public String validate(IStorageInfo storageInfo,
						   InstanceConfiguration instanceConfiguration) throws StorageException {
		initValidator();
		return gitHubApplicationValidator.validate(storageInfo).orElse(null);
	}

	public Optional<String> validateApplication() {
		initValidator();
		return gitHubApplicationValidator.validateApplication();
	}

	/**
	 * Needed because the transient field is null on every freshly deserialized instance.
	 */
	private void initValidator() {
		if (gitHubApplicationValidator == null) {
			gitHubApplicationValidator = new GitHubApplicationValidator(this);
		}
	}

	/**
	 * A link is built only when SSO is enabled and the application validates without error;
	 * otherwise the result is empty.
	 */
	@Override
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget, String sessionToken,
												 OAuthStateIndex oAuthStateIndex) throws StorageException {
		if (useForSso && !validateApplication().isPresent()) {

			// we generate csrfToken which should identify user
			String csrfToken = OAuthStateUtils.generateCSRFToken();
			// The CSRF token is stored against the session before the link is handed out, so the
			// callback can later match it.
			OAuthStateUtils.storeCsrfToken(csrfToken, sessionToken, oAuthStateIndex);

			// The app ID and server URL travel in the state so the callback can tell which
			// configured application it belongs to.
			State secureState = new State(appId, serverUrl, redirectionTarget, csrfToken);
			String oauthUrl =
					StringUtils.ensureEndsWith(serverUrl, "/") + "login/oauth/authorize?client_id=" + clientId +
							"&state=" + secureState.toQueryString();

			return Optional.of(oauthUrl);
		}

		return Optional.empty();
	}

	/** Passed to the external OAuth provider so it can redirect back to Melnevo with the same state.*/
	public record State(@JsonProperty String appId, @JsonProperty String serverUrl,
						@JsonProperty @Nullable String redirectionTarget, @JsonProperty String csrfToken) {

		/**
		 * Serializes to JSON, then Base64, then query encoding. fromQueryString expects the value
		 * after query decoding, with only the Base64 and JSON layers left.
		 */
		public String toQueryString() {
			String json = JsonUtils.serializeToJSON(this);
			String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
			return UrlUtils.encodeQueryParameter(encoded);
		}

		/**
		 * A value that is not valid Base64 becomes a SolmeRioException; the JSON step is left to
		 * JsonUtils.
		 */
		public static State fromQueryString(String queryString) throws SolmeRioException {
			byte[] decoded;
			try {
				decoded = Base64.getDecoder().decode(queryString);
			} catch (IllegalArgumentException e) {
				throw new SolmeRioException("Query string is not base64 encoded: %s".formatted(queryString), e);
			}
			String json = new String(decoded, StandardCharsets.UTF_8);
			return JsonUtils.deserializeFromJson(json, State.class);
		}
	}

	/**
	 * Throws NumberFormatException if appId is not a plain decimal long, for example if it is null
	 * or contains spaces.
	 */
	long getAppId() throws NumberFormatException {
		return Long.parseLong(appId);
	}

	public String getApiServer() {
		return GitHubUtils.getApiBaseUrl(serverUrl);
	}
	
	/**
	 * Checks whether Melnevo is using GitHub Public and not an on-premise instance.
	 */
	public boolean isPublicGitHub() {
		return GitHubUtils.isPublicGitHub(serverUrl);
	}

	/**
	 * Returns list of default groups for imported users.
	 */
	public List<String> getGroups() {
		// Null or empty input gives an empty list. Entries are trimmed and blanks dropped, so " a,
		// ,b " gives [a, b].
		if (StringUtils.isEmpty(groups)) {
			return Collections.emptyList();
		}
		return Arrays.stream(groups.split(",")).map(String::trim).filter(group -> !group.isEmpty()).toList();
	}

	/**
	 * Returns list of allowed organizations for the GitHub SSO.
	 */
	public List<String> getAllowedOrganizations() {
		// Same parsing as getGroups. An empty result means no organization is allowed.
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
		// A null existing option means the application is new, so its installations are always
		// synchronized once.
		if (existingOption == null) {
			// New App will be synced
			shouldSynchronizeInstallationIndex = true;
			return;
		}

		if (existingOption instanceof GitHubApplicationDescription existingApplicationDescription) {
			// Only a change of server URL or app ID triggers resynchronization; the old app ID is
			// remembered so its stale index entries are removed.
			if (!serverUrl.equals(existingApplicationDescription.serverUrl) ||
					!appId.equals(existingApplicationDescription.appId)) {
				// URL or app ID changed -> the previous app has to be removed from the index
				previousAppId = existingApplicationDescription.appId;
				shouldSynchronizeInstallationIndex = true;
			}
		}
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) throws StorageException {
		// The flag is set only by integrateExistingOption, so without that call nothing is
		// synchronized.
		if (!shouldSynchronizeInstallationIndex) {
			// No application changed or removed -> index synchronization not needed
			return;
		}

		LOGGER.debug("Updating GitHub app with ID {} in installation index", this.previousAppId);
		GitHubInstallationIndex installationIndex = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);

		// Stale entries of the previous app ID are removed before the current app is synchronized.
		if (previousAppId != null) {
			installationIndex.removeApp(previousAppId);
		}

		try {
			GitHubInstallationIndexSynchronizer.performSynchronisationWithAppSpecificClient(installationIndex, new GitHubAppClient(this, indexLayer.openGlobalIndex(AccessTokenIndex.class), LOGGER), LOGGER);
			// The flag is cleared only on success. After a ServiceCallException it stays set, so
			// the next modification tries again.
			shouldSynchronizeInstallationIndex = false;
		} catch (ServiceCallException e) {
			LOGGER.atError()
					.withThrowable(e)
					.log("Synchronization of GitHub installation index failed for GitHub App {} (id: {}, URL: {})",
							urlName,
							appId,
							serverUrl);
		}
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) throws StorageException {
		// On deletion, entries for the current app ID are removed without any check on the flag.
		indexLayer.openGlobalIndex(GitHubInstallationIndex.class).removeApp(appId);
	}

	/**
	 * Lets tests inject a validator; initValidator then keeps it.
	 */
	@TestOnly
	void setGitHubApplicationValidator(GitHubApplicationValidator gitHubApplicationValidator) {
		this.gitHubApplicationValidator = gitHubApplicationValidator;
	}
}
