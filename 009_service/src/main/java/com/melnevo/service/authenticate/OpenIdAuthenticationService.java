/*
 * Implements the OpenID Connect side of sign-in with three endpoints. An admin endpoint fetches an
 * issuer's discovery configuration. A redirect target exchanges an authorization code for tokens
 * and logs the user in. A back-channel endpoint lets the provider end a session. On login, the ID
 * token payload gives the username from the configured field or the sub claim. The user is then
 * looked up, or created if allowed, and saved. The sub, sid, connector name and ID token go into
 * OpenIdSessionIndex. Back-channel logout reads that index by sub or sid to find whose session to
 * invalidate, so it only acts on users whose login stored data there.
 */
package com.melnevo.service.authenticate;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.core.SimpleJwtParser;
import com.atlassian.jwt.exception.JwtParseException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** The OpenID Connect service. */
@Path("api/auth/openid")
public class OpenIdAuthenticationService extends SsoAuthenticationServiceBase {

	/**
	 * Passed as the interaction logger to every Retrofit client built here.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Path("issuer-endpoints")
	@Operation(summary = "Retrieves OpenID endpoints", description = "Tries to retrieve all "
			+ "Melnevo-relevant endpoints from the issuer URL")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public IOpenIdRestClient.OpenIdEndpointInfo getOpenIdEndpoints(@QueryParam("issuer") String issuer) {
		try {
			// The client is rooted at the issuer URL given in the query. Any failure to fetch or
			// read the configuration becomes a 500 whose message suggests entering the endpoints
			// manually.
			return Retrofit.builder(issuer).withInteractionLogger(LOGGER).withNoAuthentication().build()
					.create(IOpenIdRestClient.class)
					.getConfiguration();
		} catch (ServiceCallException ex) {
			throw new ServerErrorException("OpenID configuration could not be retrieved from " + issuer
					+ ". Please check that the URL is correct or define the endpoints manually.",
					Response.Status.INTERNAL_SERVER_ERROR, ex);
		}
	}

	/**
	 * Target type for the logout token's JSON payload. Only the sid and sub claims are read, and
	 * either may be missing.
	 */
	@SuppressWarnings("NullAway")
	private static class LogoutToken {
		@JsonProperty("sid")
		private @Nullable String sid;

		@JsonProperty("sub")
		private @Nullable String sub;
	}

	@POST
	@Path("logout")
	@Operation(summary = "Back channel logout for OpenID", description = "Logs out user from Melnevo. " +
			"This request is expected to be sent by the OpenID connector when the user logs out from another service.",
			operationId = "openIdLogout")
	@RequiresNoLogin
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response logoutOpenId(@FormParam("logout_token") String logoutToken) {
		// A request without the logout_token form field gets a plain 200 and changes nothing.
		if (logoutToken == null) {
			return Response.ok().build();
		}
		try {
			Jwt jwt = new SimpleJwtParser().parse(logoutToken);
			LogoutToken userData = JsonUtils.deserializeFromJson(jwt.getJsonPayload(), LogoutToken.class);
			// BadRequestException is not among the caught types below, so it leaves this method as
			// a 400 rather than the 501 used for other failures.
			if (StringUtils.isEmpty(userData.sub) && StringUtils.isEmpty(userData.sid)) {
				throw new BadRequestException("Logout failed: logout token does neither contain a sub Claim nor a sid Claim.");
			}

			OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
			Optional<String> invalidatedUser = Optional.empty();
			// sub is tried first, and sid is used only when sub is absent or maps to no user. For
			// example, if sub is unknown but sid matches a stored login, the user comes from sid.
			if (!StringUtils.isEmpty(userData.sub)){
				invalidatedUser = openIdSessionIndex.getUserForSub(userData.sub);
			}
			if (invalidatedUser.isEmpty() && !StringUtils.isEmpty(userData.sid)) {
				invalidatedUser = openIdSessionIndex.getUserForSid(userData.sid);
			}

			if (invalidatedUser.isEmpty()) {
				// session was not active anyway
				return Response.ok().build();
			}

			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
			// The user's session is invalidated before their OpenID data is removed. If storage
			// fails during invalidation, the mapping stays and a later logout token can retry.
			UserUtils.invalidateUserSession(invalidatedUser.get(), sessionIndex, serviceInfo.getMessageBroker());
			openIdSessionIndex.removeDataByUsername(invalidatedUser.get());
			return Response.ok().build();
		} catch (JwtParseException | JsonSerializationException | StorageException ex) {
			// Failures in token parsing, payload deserialization or storage all produce a 501
			// carrying the exception message.
			return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Logout failed: " + ex.getMessage()).build();
		}
	}

	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects " +
			"the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. "
			+ "Uses the first OpenID connector for the authentication.")
	@RequiresNoLogin
	public Response authenticateWithoutServerName(
			@Parameter(description = "The authentication code from OpenID.", required = true)
			@QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.")
			@QueryParam("state") String state
	) throws StorageException, AuthenticationToolException {
		// A null server name makes the connector lookup pick a connector itself. The name it
		// resolves is then used as the connector name stored with the login data.
		return authenticate(null, code, state);
	}

	@GET
	@Path("authenticate/{serverName}")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects " +
			"the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. "
			+ "Uses the OpenID connector with the specified name for the authentication.")
	@RequiresNoLogin
	public Response authenticate(
			@PathParam("serverName") String serverName,
			@Parameter(description = "The authentication code from OpenID.", required = true)
			@QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.")
			@QueryParam("state") String state
	) throws StorageException, AuthenticationToolException {

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The pair's first element is the resolved connector name and its second element is its
		// options. Both are needed because serverName may be null here.
		Pair<String, OpenIdAuthenticationOption> connectOptionWithName =
				AuthenticationToolUtils.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(),
						serverName, optionIndex, OpenIdAuthenticationOption.class);
		if (serverName == null) {
			// the name of the resolved connector is stored with the login data
			serverName = connectOptionWithName.getFirst();
		}
		OpenIdAuthenticationOption connectOption = connectOptionWithName.getSecond();

		try {
			// The flow runs in order: exchange the one-time code for tokens, map the ID token to a
			// stored user, then issue the session cookie and redirect to the state target.
			IOpenIdRestClient.TokenResponse tokenResponse = requestTokens(code, connectOption);
			Optional<User> userOptional =
					getOrCreateAuthenticatedUser(tokenResponse, connectOption, serviceInfo.getMessageBroker(),
							serverName);
			// The result is empty when no username claim was found, or when the user is unknown
			// and auto-creation is off. The browser is then sent to the login page with this error
			// code.
			if (userOptional.isEmpty()) {
				throw new RedirectionException("Failed to login via OpenID Connect." +
						" User does not exist as a Melnevo User.", Response.Status.FOUND,
						buildErrorURI("OpenIdNoSuchMelnevoUser"));
			}
			return buildSsoResponse(userOptional.get(), state);
		} catch (ServiceCallException e) {
			// Communication failures and unreadable responses each redirect with 302 and their own
			// error code. StorageException and AuthenticationToolException are not caught and
			// propagate.
			throw new RedirectionException("Failed to login via OpenID Connect." +
					" Failed to communicate with the OpenID Connect service." +
					" Possible reasons are certification issues, incorrect client secret" +
					" or that the service is not reachable.", Response.Status.FOUND,
					buildErrorURI("OpenIdServiceCallError"));
		} catch (IOException | JsonSerializationException | JwtParseException e) {
			throw new RedirectionException("Failed to login via OpenID Connect." +
					" Response from the OpenID Connect service could not be processed." +
					" Possible reasons are incompatible settings, please check our documentation for details.",
					Response.Status.FOUND, buildErrorURI("OpenIdSerializationError"));
		}
	}

	/**
	 * Returns null only when no field with that name exists. Jackson's findValue also searches
	 * nested objects, so a claim inside a nested object can match.
	 */
	private static String getValueAsTextOrNullFromJson(JsonNode userData, String usernameField) {
		JsonNode node = userData.findValue(usernameField);
		if (node == null) {
			return null;
		}
		return node.asText();
	}

	private Optional<User> getOrCreateAuthenticatedUser(IOpenIdRestClient.TokenResponse tokenResponse,
														OpenIdAuthenticationOption connectOption,
														IMessageBroker messageBroker, String authenticatorName)
			throws StorageException, JwtParseException, JsonSerializationException, ServiceCallException {
		String idToken = tokenResponse.idToken();
		// Only the payload of the ID token is read here, as a JSON tree that the claim lookups
		// below search.
		Jwt jwt = new SimpleJwtParser().parse(idToken);
		JsonNode userData = JsonUtils.deserializeFromJson(jwt.getJsonPayload());

		String sub = getValueAsTextOrNullFromJson(userData, "sub");
		String userName = sub;
		// When a username field is configured it replaces sub entirely, with no fallback. For
		// example, a configured field "email" that is missing from the token yields null, and the
		// login is refused.
		if (!StringUtils.isEmpty(connectOption.getUsernameField())) {
			userName = getValueAsTextOrNullFromJson(userData, connectOption.getUsernameField());
		}
		if (userName == null) {
			return Optional.empty();
		}

		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User melnevoUser = userIndex.getUser(userName);
		// An unknown user is created only if the connector allows auto-creation. Otherwise the
		// login ends with an empty result.
		if (melnevoUser == null) {
			if (!connectOption.getAutoCreateUsers()) {
				return Optional.empty();
			}

			melnevoUser = createNewUser(userName, userData, connectOption, tokenResponse.accessToken());
		}
		// Existing users are also written back on every login, not only newly created ones.
		userIndex.setUser(melnevoUser, messageBroker);

		// sid may be null when the provider sends none. The stored sub, sid and connector name
		// later serve back-channel logout and the end-session redirect on GET logout.
		String sid = getValueAsTextOrNullFromJson(userData, "sid");
		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		openIdSessionIndex.storeLoginDataForUser(melnevoUser.getUsername(),
				new OpenIdSessionIndex.LoginData(sub, sid, authenticatorName));
		openIdSessionIndex.storeIdTokenForUser(melnevoUser.getUsername(), idToken);
		return Optional.of(melnevoUser);
	}

	/**
	 * Builds the user in memory only; the caller persists it. Name and email claims from the ID
	 * token are overridden by userinfo values only when those are non-empty. For example, a token
	 * given_name "Ann" with an empty userinfo givenName stays "Ann". Any remaining nulls become
	 * empty strings.
	 */
	private @NonNull User createNewUser(String userName, JsonNode userData, OpenIdAuthenticationOption connectOption,
										String accessToken) throws StorageException, ServiceCallException {
		String email = getValueAsTextOrNullFromJson(userData, "email");
		String firstName = getValueAsTextOrNullFromJson(userData, "given_name");
		String lastName = getValueAsTextOrNullFromJson(userData, "family_name");

		String userinfoEndpoint = connectOption.getUserinfoEndpoint();
		if (!StringUtils.isEmpty(userinfoEndpoint)) {
			// This client is rooted at the issuer and sends the access token as a bearer token.
			// The userinfo endpoint is passed per call.
			IOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer()).withInteractionLogger(LOGGER)
					.withBearerAuthentication(accessToken).create(IOpenIdRestClient.class);
			IOpenIdRestClient.UserInfo userInfo = client.getUserInfo(userinfoEndpoint);
			email = StringUtils.defaultIfNullOrEmpty(userInfo.email(), email);
			firstName = StringUtils.defaultIfNullOrEmpty(userInfo.givenName(), firstName);
			lastName = StringUtils.defaultIfNullOrEmpty(userInfo.familyName(), lastName);
		}
		User user = new User(userName, StringUtils.emptyIfNull(firstName), StringUtils.emptyIfNull(lastName),
				StringUtils.emptyIfNull(email), "OpenID Connect");
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		// The connector's new-user group setting is a comma-separated list, and the user is added
		// to each listed group.
		List<String> groups = StringUtils.splitToList(connectOption.getNewUserGroup(), ",");
		UserGroupUtils.addUserToGroups(user, groups, groupIndex);
		return user;
	}

	/**
	 * Performs the authorization_code grant against the configured token endpoint. It sends the
	 * redirect URI, client id, client secret and code, and the client itself uses no
	 * authentication.
	 */
	private static IOpenIdRestClient.TokenResponse requestTokens(String authenticationCode,
											   OpenIdAuthenticationOption applicationDescription)
			throws ServiceCallException, IOException {
		IOpenIdRestClient client =
				Retrofit.builder(applicationDescription.getIssuer()).withNoAuthentication()
						.withInteractionLogger(LOGGER).build()
						.create(IOpenIdRestClient.class);
		return client.validateAndObtainTokens(
				applicationDescription.getTokenEndpoint(),
				"authorization_code",
				applicationDescription.getRedirectUri(),
				applicationDescription.clientId,
				applicationDescription.clientSecret,
				authenticationCode
		);
	}

}
