package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.jspecify.annotations.Nullable;

/** Utility methods for GitHub: URLs of GitHub servers and their APIs, clients, configured applications. */
public class GitHubUtils {

	/** Host of public GitHub. */
	private static final String PUBLIC_GITHUB_HOST = "github.com";

	/** Host of the API of public GitHub. */
	private static final String PUBLIC_GITHUB_API_HOST = "api.github.com";

	/** Base URL of the API of public GitHub. */
	private static final String PUBLIC_GITHUB_API_BASE_URL = "https://" + PUBLIC_GITHUB_API_HOST + "/";

	/** Path of the API on a GitHub Enterprise server. */
	private static final String ENTERPRISE_API_PATH = "api/v3/";

	private GitHubUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the base URL (ending with a slash) of the API of the GitHub server with the given URL, e.g.
	 * {@code https://api.github.com/} for {@code https://github.com} and {@code https://ghe.example.com/api/v3/} for
	 * {@code https://ghe.example.com}.
	 */
	public static String getApiBaseUrl(String serverUrl) {
		if (isPublicGitHub(serverUrl)) {
			return PUBLIC_GITHUB_API_BASE_URL;
		}
		String baseUrl = StringUtils.ensureEndsWith(serverUrl.trim(), "/");
		if (baseUrl.endsWith("/" + ENTERPRISE_API_PATH)) {
			return baseUrl;
		}
		return baseUrl + ENTERPRISE_API_PATH;
	}

	/** Whether the given URL (or host name) belongs to public GitHub rather than to a GitHub Enterprise server. */
	public static boolean isPublicGitHub(String serverUrl) {
		String host = getHost(serverUrl);
		return PUBLIC_GITHUB_HOST.equals(host) || ("www." + PUBLIC_GITHUB_HOST).equals(host)
				|| PUBLIC_GITHUB_API_HOST.equals(host);
	}

	/** Whether the two URLs denote the same GitHub server, ignoring case and trailing slashes. */
	public static boolean areGitHubUrlsEqual(String url1, String url2) {
		return normalizeUrl(url1).equals(normalizeUrl(url2));
	}

	private static String normalizeUrl(String url) {
		return StringUtils.stripSuffix(url.trim().toLowerCase(), "/");
	}

	/** Returns the (lower case) host of the given URL, or the given string itself if it is a plain host name. */
	private static String getHost(String urlOrHost) {
		String trimmed = urlOrHost.trim();
		if (!trimmed.contains("://")) {
			return StringUtils.getFirstParts(StringUtils.stripSuffix(trimmed, "/"), 1, '/').toLowerCase();
		}
		String host = URI.create(trimmed).getHost();
		if (host == null) {
			return trimmed.toLowerCase();
		}
		return host.toLowerCase();
	}

	/** Creates a client for the GitHub server with the given URL (or host name) using an OAuth token. */
	public static GitHubClient createOAuthClient(String token, String hostname) {
		return createClient(hostname).setOAuth2Token(token);
	}

	/** Creates a client for the GitHub server with the given URL (or host name) using user name and password. */
	public static GitHubClient createClient(String username, String password, String hostname) {
		return createClient(hostname).setCredentials(username, password);
	}

	/** Creates a client for the API of the GitHub server with the given URL (or host name). */
	private static GitHubClient createClient(String hostname) {
		if (isPublicGitHub(hostname)) {
			return new GitHubClient(PUBLIC_GITHUB_API_HOST);
		}
		if (!hostname.contains("://")) {
			return new GitHubClient(getHost(hostname));
		}
		URI uri = URI.create(hostname.trim());
		return new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
	}

	/**
	 * Extracts owner (user or organization) and repository name from the URL of a repository, e.g.
	 * {@code (octocat, hello-world)} for {@code https://github.com/octocat/hello-world.git}. Returns an empty optional
	 * if the URL has less than two path segments.
	 */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		String path = url.trim();
		int schemeEnd = path.indexOf("://");
		if (schemeEnd >= 0) {
			int pathStart = path.indexOf('/', schemeEnd + 3);
			if (pathStart < 0) {
				return Optional.empty();
			}
			path = path.substring(pathStart);
		}
		List<String> segments = Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).toList();
		if (segments.size() < 2) {
			return Optional.empty();
		}
		String owner = segments.get(segments.size() - 2);
		String repository = StringUtils.stripSuffix(segments.get(segments.size() - 1), ".git");
		return Optional.of(new Pair<>(owner, repository));
	}

	/**
	 * Splits the full name of a GitHub user into first name (everything before the last space) and last name. A name
	 * without space is used as last name; a missing name gives two empty strings.
	 */
	public static Pair<String, String> parseFullName(@Nullable String fullName) {
		if (StringUtils.isEmpty(fullName)) {
			return new Pair<>("", "");
		}
		String name = fullName.trim();
		int lastSpace = name.lastIndexOf(' ');
		if (lastSpace < 0) {
			return new Pair<>("", name);
		}
		return new Pair<>(name.substring(0, lastSpace).trim(), name.substring(lastSpace + 1));
	}

	/** Exchanges the code of an OAuth login for a user access token, see {@link GitHubAuthenticationUtils}. */
	public static String requestAccessToken(String authenticationCode,
			GitHubApplicationDescription applicationDescription) throws ServiceCallException {
		return GitHubAuthenticationUtils.requestAccessToken(authenticationCode, applicationDescription);
	}

	/** Returns the user for the given access token, creating it if needed, see {@link GitHubAuthenticationUtils}. */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
			GitHubApplicationDescription description, UserIndex userIndex, UserGroupIndex groupIndex,
			OAuthTokenIndex oAuthTokenIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		return GitHubAuthenticationUtils.getOrCreateAuthenticatedUser(accessToken, serverUrl, description, userIndex,
				groupIndex, oAuthTokenIndex, messageBroker);
	}

	/** Whether the given team exists in the GitHub organization, see {@link GitHubAuthenticationUtils}. */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolException {
		return GitHubAuthenticationUtils.teamExists(organization, teamName);
	}

	/**
	 * Updates the given member of the GitHub organization in the user index, importing the user if needed, see
	 * {@link GitHubAuthenticationUtils}.
	 */
	public static Optional<User> updateOrImportUser(String username,
			NamedServer<GitHubOrganizationDescription> organization, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		return GitHubAuthenticationUtils.updateOrImportUser(username, organization, userIndex, messageBroker);
	}

	/** Returns the names of the teams of the organization the given user is in, see {@link GitHubAuthenticationUtils}. */
	public static Set<String> getGroupsOfUser(NamedServer<GitHubOrganizationDescription> organization, User user)
			throws AuthenticationToolException {
		return GitHubAuthenticationUtils.getGroupsOfUser(organization, user);
	}

	/** Loads all configured GitHub applications, see {@link GitHubAppUtils}. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return GitHubAppUtils.loadAllConfiguredApplications(serverOptionIndex);
	}

	/** Loads the configured GitHub application with the given id for the given server, see {@link GitHubAppUtils}. */
	public static <X extends Exception> @Nullable GitHubApplicationDescription loadConfiguredApplication(String appId,
			String serverUrl, ServerOptionIndex serverOptionIndex, Function<String, X> exceptionFactory)
			throws X, StorageException {
		return GitHubAppUtils.loadConfiguredApplication(appId, serverUrl, serverOptionIndex, exceptionFactory);
	}
}
