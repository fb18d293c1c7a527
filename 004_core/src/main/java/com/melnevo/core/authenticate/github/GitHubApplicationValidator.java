/*
 * Checks a GitHub application description before it is accepted, in two layers:
 * validateApplication checks only the fields, and validate adds SSO, URL, live GitHub and storage
 * checks. validate runs each check in a fixed order and returns the first message found, so later
 * checks assume the earlier ones passed. The description's serverUrl is rewritten during validate,
 * and the connectivity check and the prefix check read fields the earlier checks have already
 * vetted.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.App;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Helper class to validate the {@link GitHubApplicationDescription}
 */
@NullMarked
class GitHubApplicationValidator {

	/**
	 * The text block opens with an empty line, so the message begins with a line break, and each
	 * trailing backslash joins the next source line into one paragraph.
	 */
	static final String INSECURE_CONFIGURATION_MESSAGE = """
			
			Setting a 'Default groups for imported users' without specifying any 'Allowed Organizations for SSO' can create a security vulnerability. If your GitHub app is available to other organizations, a user from an unauthorized organization could install the app on their organization and gain \
			access to your Melnevo instance via SSO. They would be assigned to the default group, potentially giving them access to projects on Melnevo which they would usually not have access to on GitHub. To mitigate this risk, it is recommended to simply enter allowed organization names \
			(as in the URL) in the 'Allowed Organizations for SSO' field.""";

	/**
	 * Only the keys are read here, and they restrict server URLs to the http and https schemes.
	 */
	private static final Map<String, Integer> PROTOCOL_TO_PORT = CollectionUtils.asMap(Pair.createPair("http", 80),
	Pair.createPair("https", 443));

	private final GitHubApplicationDescription gitHubApplicationDescription;

	public GitHubApplicationValidator(GitHubApplicationDescription gitHubApplicationDescription) {
		this.gitHubApplicationDescription = gitHubApplicationDescription;
	}

	/**
	 * Validate the information saved in the {@link GitHubApplicationDescription} object.
	 * Note that this performs static validation only, meaning it does not need any Melnevo internals like user
	 * groups. The {@link #validate(IStorageInfo)} method performs the full validation.
	 */
	public Optional<String> validateApplication() {
		// Shared by both failure paths so a parse error adds the exception text to the same base
		// message.
		String appIdError = "Provide positive integer value for Github Application ID. ";
		try {
			// The emptiness test comes first, so getAppId is only reached with a non-empty value;
			// a non-numeric value makes it throw NumberFormatException, caught below.
			if (StringUtils.isEmpty(gitHubApplicationDescription.appId)
					|| gitHubApplicationDescription.getAppId() <= 0) {
				return Optional.of(appIdError);
			}
		} catch (NumberFormatException e) {
			return Optional.of(appIdError + e.getMessage());
		}
		if (StringUtils.isEmpty(gitHubApplicationDescription.privateKey)) {
			return Optional.of("Provide value for Private Key");
		}
		if (StringUtils.isEmpty(gitHubApplicationDescription.clientId)) {
			return Optional.of("Provide value for OAuth client ID");
		}
		if (StringUtils.isEmpty(gitHubApplicationDescription.clientSecret)) {
			return Optional.of("Provide value for OAuth client secret");
		}
		// The display name is required only when the app is used for SSO.
		if (gitHubApplicationDescription.useForSso
				&& StringUtils.isEmpty(gitHubApplicationDescription.loginButtonDisplayName)) {
			return Optional.of("Provide value for login button display name");
		}

		return Optional.empty();
	}

	/**
	 * Validate the {@link #gitHubApplicationDescription}.
	 * Note that this calls the GitHub API to check the credentials.
	 * The first validation issue found is returned as message; an empty result means the application is valid.
	 *
	 * @param storageInfo to check if the user groups assigned to the application are defined.
	 */
	public Optional<String> validate(IStorageInfo storageInfo) throws StorageException {
		// The static field checks run first, so every later step can rely on the app ID, key,
		// client ID and secret being present.
		Optional<String> applicationValidationIssues = validateApplication();
		if (applicationValidationIssues.isPresent()) {
			return applicationValidationIssues;
		}

		Optional<String> allowedOrganizationsForSsoIssues = validateAllowedOrganizationsForSso();
		if (allowedOrganizationsForSsoIssues.isPresent()) {
			return allowedOrganizationsForSsoIssues;
		}

		if (!StringUtils.isEmpty(gitHubApplicationDescription.serverUrl)) {
			// Appending a trailing slash here changes the stored description, not a copy, and it
			// happens before validateUrl, which strips that slash again when checking that the
			// path is empty.
			gitHubApplicationDescription.serverUrl = StringUtils.ensureEndsWith(gitHubApplicationDescription.serverUrl,
					"/");
		}

		Optional<String> urlIssues = validateUrl();
		if (urlIssues.isPresent()) {
			return urlIssues;
		}

		// The network call runs only after the URL is known to be well formed, and before any
		// storage is read.
		Optional<String> connectivityIssues = validateConnectivity();
		if (connectivityIssues.isPresent()) {
			return connectivityIssues;
		}

		UserGroupIndex groupIndex = storageInfo.getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class);
		Optional<String> groupValidationIssues = validateGroupsExist(groupIndex);
		if (groupValidationIssues.isPresent()) {
			return groupValidationIssues;
		}

		// Last check; its result, empty or not, is the overall result.
		return checkTeamGroupPrefixIsUnique(storageInfo);
	}

	/**
	 * Validates that the team group prefix is unique across all GitHub applications with team synchronization enabled.
	 */
	private Optional<String> checkTeamGroupPrefixIsUnique(IStorageInfo storageInfo) throws StorageException {
		// Prefix clashes matter only for apps that synchronize teams, so other apps skip the
		// option lookup entirely.
		if (!gitHubApplicationDescription.syncTeamsOnLogin) {
			return Optional.empty();
		}

		ServerOptionIndex serverOptionIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);

		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();

		// Get auth.github.application from the global registry
		String optionId = "auth.github.application";
		Map<String, IOption> allApplicationOptions = registry.getServerOptions(optionId, serverOptionIndex);

		String currentPrefix = gitHubApplicationDescription.teamGroupPrefix;

		for (Map.Entry<String, IOption> entry : allApplicationOptions.entrySet()) {
			// Entries that are not GitHub application descriptions are ignored.
			if (entry.getValue() instanceof GitHubApplicationDescription otherApp) {
				// Skip the currently edited application (check by appId)
				if (gitHubApplicationDescription.appId != null
						&& gitHubApplicationDescription.appId.equals(otherApp.appId)) {
					continue;
				}

				// Check if both have sync enabled and the same prefix
				if (otherApp.syncTeamsOnLogin && currentPrefix.equals(otherApp.teamGroupPrefix)) {
					String otherAppName = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
					String message = "GitHub Applications '%s' and '%s' both use team group prefix '%s'. " +
							"Each application with team synchronization enabled must have a unique prefix.";
					return Optional.of(message.formatted(
							gitHubApplicationDescription.urlName, otherAppName, currentPrefix));
				}
			}
		}

		return Optional.empty();
	}

	private Optional<String> validateAllowedOrganizationsForSso() {
		// This check runs first, so when SSO is on, no organizations are allowed and default
		// groups are set, the security warning is returned instead of the message below.
		if (isConfiguredInsecurely()) {
			return Optional.of(INSECURE_CONFIGURATION_MESSAGE);
		}

		if (gitHubApplicationDescription.useForSso && StringUtils.isEmpty(
				gitHubApplicationDescription.allowedOrganizations)) {
			return Optional.of(
					"SSO via GitHub is configured but no allowed organizations are set, so logins will not be " +
							"possible. " +
							"Please provide a value for \"Allowed Organizations for SSO\".");
		}

		return Optional.empty();
	}

	private Optional<String> validateGroupsExist(UserGroupIndex groupIndex) throws StorageException {
		// Stops at the first missing group, so only one unknown group is reported even if several
		// are configured.
		for (String groupName : gitHubApplicationDescription.getGroups()) {
			UserGroup group = groupIndex.getUserGroup(groupName);
			if (group == null) {
				return Optional.of("Group " + groupName + " does not exist!");
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	Optional<String> validateConnectivity() {
		try {
			App app = fetchGitHubApp();
			// Guards against credentials that belong to a different app: GitHub answers for
			// whatever app the key authenticates, and that ID must match the configured one.
			if (gitHubApplicationDescription.getAppId() != app.getId()) {
				return Optional.of(
						"App ID returned (" + app.getId() + ") differs from configured App ID!");
			}
		} catch (ServiceCallException e) {
			// Any failed call, such as a bad key or an unreachable server, becomes a message
			// instead of an exception.
			return Optional.of("Failed to contact GitHub API: " + e.getMessage());
		}
		return Optional.empty();

	}

	@VisibleForTesting
	Optional<String> validateUrl() {
		if (StringUtils.isEmpty(gitHubApplicationDescription.serverUrl)) {
			return Optional.of("Server URL not provided!");
		}
		try {
			URI uri = new URI(gitHubApplicationDescription.serverUrl);
			if (!PROTOCOL_TO_PORT.containsKey(uri.getScheme())) {
				return Optional.of("Unsupported or missing protocol: " + uri.getScheme());
			}
			// Because validate has already added a trailing slash, a bare host has path "/", which
			// strips to empty and passes, while a URL with path "/api" becomes "/api/", strips to
			// "/api" and is rejected.
			if (!StringUtils.stripSuffix(uri.getPath(), "/").isEmpty()) {
				return Optional.of("Path of server URL must be empty!");
			}
		} catch (URISyntaxException | IllegalArgumentException e) {
			return Optional.of("Invalid server URL: " + e.getMessage());
		}
		return Optional.empty();
	}

	@VisibleForTesting
	boolean isConfiguredInsecurely() {
		// All three conditions must hold: SSO on, no allowed organizations and at least one
		// default group.
		return gitHubApplicationDescription.useForSso && gitHubApplicationDescription.getAllowedOrganizations()
				.isEmpty() && !gitHubApplicationDescription.getGroups().isEmpty();
	}

	private App fetchGitHubApp() throws ServiceCallException {
		// Each call builds a fresh in-memory token index, so the check starts from an empty token
		// store instead of one shared with other callers.
		AccessTokenIndex accessTokenIndex = new AccessTokenIndex(new InMemoryStore());
		return new GitHubAppClient(gitHubApplicationDescription, accessTokenIndex,
				LogManager.getLogger()).getApp();
	}
}
