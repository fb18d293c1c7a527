package com.melnevo.service.authenticate;

import com.google.common.base.Preconditions;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.user.User;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for services that handle Single Sign-On (SSO) authentication flows. */
public abstract class SsoAuthenticationServiceBase extends ApiBase {

	/**
	 * Builds an SSO authentication response.
	 *
	 * This method processes the authentication for the specified user and constructs
	 * a response to handle session setup and redirection.
	 *
	 * @param user the authenticated user
	 * @param redirectionTarget the target URL to redirect after successful authentication.
	 *                          If empty, defaults to the dashboard page.
	 * @return the response object to continue with the SSO flow
	 * @throws StorageException if there is an issue with accessing or updating session data
	 */
	protected Response buildSsoResponse(@NonNull User user, @Nullable String redirectionTarget) throws StorageException {
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "/dashboard/show";
		}
		Preconditions.checkNotNull(user);
		if (AuthenticationManager.isDenyAll(user)) {
			throw new NotAuthorizedException(
					"User " + user.getUsername() + " has been blocked from logging in. Please contact your administrator.");
		}

		Response.ResponseBuilder responseBuilder = createRedirectResponseBuilder(redirectionTarget);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		if (serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userAuthentication(user.getUsername());
		}
		return serviceInfo.getAuthenticationRequestHandler()
				.setSessionCookieHeader(user, responseBuilder, serviceInfo.getRequestBaseUri(), sessionIndex, false)
				.build();
	}

	/**
	 * Builds a redirect URI to the login page for an error condition during authentication.
	 *
	 * @param uri the error code that is passed to the login page
	 * @return the redirect URI for the error condition
	 */
	protected URI buildErrorURI(String uri) {
		return createRedirectUri("/login?error=" + uri);
	}

}
