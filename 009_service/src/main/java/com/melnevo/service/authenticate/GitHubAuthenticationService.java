/*
 * Completes a GitHub OAuth login. GitHub calls this endpoint with an authorization code and the
 * state sent earlier, and the app id and GitHub server URL are extracted from that state. They
 * select the configured GitHub application, and the code is exchanged for an access token that
 * resolves or creates the matching user. Only users whose authenticator starts with GitHubOAuth
 * are logged in, and the base class builds the response once the app id has been stripped from the
 * state. Failures become 302 redirects to error pages or HTTP error responses.
 */
package com.melnevo.service.authenticate;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/github/oauth")
public class GitHubAuthenticationService extends SsoAuthenticationServiceBase {

	/**
	 * Matches a state parameter that starts with appId_ and captures everything up to the first #
	 * or the end; for "appId_abc#x" the group is "abc".
	 */
	private static final Pattern APP_ID_PATTERN = Pattern.compile("^appId_([^#]+)#?");

	/**
	 * Matches url_ followed by an https address whose host contains a dot and is followed directly
	 * by a slash, capturing the address; plain http never matches.
	 */
	private static final Pattern URL_PATTERN =
			Pattern.compile("^url_(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");

	private static final String APP_ID_CONSTANT_PARAMETER = "APPID";

	private static final String URL_CONSTANT_PARAMETER = "URL";

	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.",
			description = "Redirects the user to the target that has been passed in the state parameter or dashboard"
					+ " if it does not exist.",
			tags = { "Voting Connectors" })
	@RequiresNoLogin
	public Response authenticate(
			@Parameter(description = "The authentication code from GitHub.", required = true) @QueryParam("code")
					String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state)
			throws StorageException, AuthenticationToolException {

		// Both values are extracted before any index is opened; a missing one aborts with a
		// redirect naming APPID or URL.
		String appId = extractFromState(state, APP_ID_CONSTANT_PARAMETER);
		String gitHubServerUrl = extractFromState(state, URL_CONSTANT_PARAMETER);

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The InternalServerErrorException constructor is handed to the helper as its exception
		// factory.
		GitHubApplicationDescription description = GitHubUtils.loadConfiguredApplication(appId, gitHubServerUrl,
				optionIndex, InternalServerErrorException::new);

		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);
		try {
			String accessToken = requestAccessToken(code, description);

			Optional<User> userOptional = GitHubUtils.getOrCreateAuthenticatedUser(accessToken, description.serverUrl,
					description, userIndex, userGroupIndex, oAuthTokenIndex, serviceInfo.getMessageBroker());

			// A user whose authenticator does not start with GitHubOAuth gets the same redirect as
			// when no user is returned.
			if (userOptional.isEmpty() || !userOptional.get().getAuthenticator()
					.startsWith("GitHubOAuth")) {
				throw new RedirectionException(
						"Failed to login via GitHub"
								+ ". GitHub user does not exist as Melnevo User.", 302,
						buildErrorURI("GithubNoSuchMelnevoUser"));
			}
			User user = userOptional.get();
			return buildSsoResponse(user, state);
		} catch (ServiceCallException e) {
			throw new RedirectionException(
					"Failed to login via Github" + ". Secret ID of GitHub App is incorrect.", 302,
					buildErrorURI("GithubOAuthSecret"));
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * The state contains parameters which are separated by a star, followed by SEP and another star. These parameters are
	 * in the form "key_value", i.e. key and value are separated by an underscore. If a parameter with a matching key is
	 * found this method returns the value of this parameter.
	 */
	private String extractFromState(String state, String whatToExtract) {
		// Parameters are split on the literal *SEP*, and the first one that matches the requested
		// key wins; for "appId_abc*SEP*url_..." and APPID the result is "abc".
		for (String parameter : state.split("\\*SEP\\*")) {
			Matcher matcher = null;
			// Only the APPID and URL keys select a pattern; any other key leaves the matcher null,
			// so the loop finds nothing and the redirect below follows.
			if (whatToExtract.equals(GitHubAuthenticationService.APP_ID_CONSTANT_PARAMETER)) {
				matcher = GitHubAuthenticationService.APP_ID_PATTERN.matcher(parameter);
			} else if (whatToExtract.equals(GitHubAuthenticationService.URL_CONSTANT_PARAMETER)) {
				matcher = GitHubAuthenticationService.URL_PATTERN.matcher(parameter);
			}
			String extract = null;
			if (matcher != null && matcher.find()) {
				extract = matcher.group(1);
			}

			if (extract != null) {
				return extract;
			}
		}
		// The error URI is built from the key itself, so the error page receives APPID or URL.
		throw new RedirectionException(
				"Failed to login via GitHub" + ". Could not find the corresponding " + whatToExtract
						+ ".", 302, buildErrorURI(whatToExtract));
	}

	/**
	 * Removes the appId from the state before the response is built.
	 */
	@Override
	protected Response buildSsoResponse(@NonNull User user, @Nullable String redirectionTarget) throws StorageException {
		// A null target becomes empty before the replacement. The pattern is anchored at the start
		// and [^#]+ stops only at #, so "appId_abc#/x" becomes "/x", while a target with no #
		// after appId_ is removed entirely.
		redirectionTarget =
				StringUtils.emptyIfNull(redirectionTarget).replaceAll(GitHubAuthenticationService.APP_ID_PATTERN.pattern(),
						"");
		return super.buildSsoResponse(user, redirectionTarget);
	}

	/**
	 * Requests the access token to handle the communication with GitHub.
	 */
	private static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		return GitHubUtils.requestAccessToken(code, description);
	}

}
