/*
 * Handles a GET logout: it resolves the caller's user from the request if there is one, chooses
 * where to redirect, clears the session cookie on that same response, and may write an audit
 * entry. The redirect is the login page unless the user last signed in through an OpenID Connect
 * connector that is set to use an end-session endpoint. In that case the browser goes to the
 * provider's endpoint, with the stored ID token as a hint and the login page as the return target.
 * The connector name and ID token come from OpenIdSessionIndex, which the OpenID login flow fills.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Logout service to log a user out from different login providers. */
@Path("logout")
public class LogoutService extends ApiBase {

	/**
	 * Injected per request and used twice: once to identify the caller, and once to remove that
	 * caller's session cookie.
	 */
	@Context
	private ContainerRequestContext requestContext;

	@GET
	@RequiresNoLogin
	@Operation(summary = "Logout", description = "Performs a logout of the currently logged in user by invalidating "
			+ "the current session.", responses = @ApiResponse(responseCode = "303",
					description = "Redirect to login page"))
	/** Logs the user out. */
	public Response logout() throws StorageException {
		// The endpoint requires no login, so this can be null for an anonymous caller or an
		// expired session. Every later step checks for that case.
		User user = serviceInfo.getAuthenticationRequestHandler().authenticate(requestContext, null);

		// The redirect builder is created before the cookie is removed, so that
		// removeSessionCookie can attach its cookie change to this same response.
		Response.ResponseBuilder response = buildLogoutResponse(user);

		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		serviceInfo.getAuthenticationRequestHandler()
				.removeSessionCookie(requestContext, response, sessionIndex, serviceInfo.getMessageBroker(),
						serviceInfo.getRequestBaseUri());

		// Usernames are audited only for a known user, and only when the server configuration
		// allows users in service logs.
		if (user != null && serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userLogout(user.getUsername());
		}

		return response.build();
	}

	/**
	 * Each missing piece of data falls back to the plain login redirect: no user, no stored OpenID
	 * login data, no connector name, or a connector without a usable end-session endpoint.
	 */
	private Response.ResponseBuilder buildLogoutResponse(User user) throws StorageException {
		Response.ResponseBuilder defaultResponse = createRedirectResponseBuilder("login");
		if (user == null) {
			return defaultResponse;
		}

		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		Optional<OpenIdSessionIndex.LoginData> loginData =
				openIdSessionIndex.getLoginDataForUser(user.getUsername());
		if (loginData.isEmpty()) {
			return defaultResponse;
		}

		String authenticatorName = loginData.get().getAuthenticatorName();
		if (authenticatorName == null) {
			return defaultResponse;
		}

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		OpenIdAuthenticationOption connectOption =
				AuthenticationToolUtils.determineConnectOption(
						ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), authenticatorName, optionIndex,
						OpenIdAuthenticationOption.class
				).getSecond();
		// All three conditions must hold. For example, if useEndSessionEndpoint is true but the
		// endpoint string is empty, the user still goes to the login page.
		if (connectOption != null && connectOption.getUseEndSessionEndpoint()
				&& !StringUtils.isEmpty(connectOption.getEndSessionEndpoint())) {
			// seeOther produces the 303 status documented for this operation.
			return Response.seeOther(buildOpenIdConnectLogoutUri(connectOption,
					openIdSessionIndex.getIdTokenForUser(user.getUsername())));
		}

		return defaultResponse;
	}

	private URI buildOpenIdConnectLogoutUri(OpenIdAuthenticationOption connectOption,
											Optional<String> idToken) {
		UriBuilder uriBuilder = UriBuilder.fromUri(connectOption.getEndSessionEndpoint());
		// id_token_hint is added only when an ID token was stored for the user.
		// post_logout_redirect_uri is always added, so the provider can send the browser back to
		// the login page.
		if (idToken.isPresent()) {
			uriBuilder = uriBuilder.queryParam("id_token_hint", idToken.get());
		}
		uriBuilder.queryParam("post_logout_redirect_uri", createRedirectUri("login"));

		return uriBuilder.build();
	}

}
