/*
 * Offers three logins that need no existing session. A password login returns 204 with a session
 * cookie. A JWT login accepts a LOGIN token only once, can redirect, and opens a session that ends
 * after one hour. The access-key endpoint returns a submitted valid key unchanged, or else checks
 * the password and returns a newly stored key. The password checks go through
 * authenticateUserViaPassword, which wraps the authentication manager in a wipe-after-use helper
 * and may write an audit entry.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.JOSEException;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.BearerAuthenticationHelper;
import com.melnevo.core.authenticate.SessionDuration;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.text.ParseException;
import java.time.Duration;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/auth/login")
public class LoginService extends ApiBase {

	/**
	 * Fixed end of life for JWT sessions, used in place of any stay-logged-in choice.
	 */
	private static final Duration JWT_LOGIN_SESSION_DURATION = Duration.ofHours(1);

	@POST
	@Operation(summary = "Performs the login of a user.", description = "Authenticates the user based on given credentials and returns a session cookie in case of success.")
	@RequiresNoLogin
	public Response performLogin(@RequestBody Credentials credentials) throws StorageException {
		// Fails with 400 before any cookie is created. On success the handler adds the session
		// cookie to a 204 response, honouring stayLoggedIn.
		User user = authenticateUserViaPassword(credentials);
		return serviceInfo.getAuthenticationRequestHandler()
				.setSessionCookieHeader(user, Response.noContent(), serviceInfo.getRequestBaseUri(),
						openGlobalIndex(SessionIndex.class), credentials.stayLoggedIn)
				.build();
	}

	@GET
	@Path("jwt")
	@Operation(summary = "Performs the login using a short lived authentication token.", description = "Authenticates the user based on a JSON web token.")
	@RequiresNoLogin
	@Hidden
	public Response performJwtLogin(@QueryParam("token") String token,
			@QueryParam("redirect") String redirectLocation) throws StorageException {
		try {
			// Accepts only tokens of type LOGIN. Parsing and JOSE processing errors surface as
			// ParseException or JOSEException and become 400 below.
			User user = BearerAuthenticationHelper.ADMIN_LOGIN_INSTANCE
					.getUserFromJwt(token, BearerAuthenticationHelper.EJwtTokenType.LOGIN);
			// Runs after validation, so only a valid token is counted; a second request with the
			// same token fails with 400.
			preventTokenReuse(token);

			Response.ResponseBuilder response = Response.noContent();
			if (redirectLocation != null) {
				response = createRedirectResponseBuilder(redirectLocation);
			}

			return serviceInfo.getAuthenticationRequestHandler().setSessionCookieHeader(user,
					response, serviceInfo.getRequestBaseUri(), openGlobalIndex(SessionIndex.class),
					"BEARER",
					SessionDuration.withExplicitEndOfLife(JWT_LOGIN_SESSION_DURATION)).build();
		} catch (ParseException | JOSEException e) {
			throw new BadRequestException("Invalid token", e);
		}

	}

	private void preventTokenReuse(String token) {
		// The broker counter is keyed by "jwt-login:" plus the token's 64-bit xxHash. Only the
		// first call reads 0 and passes; every later call reads a non-zero value and is rejected.
		if (getIndexLayer().getMessageBroker()
				.getAndIncrementCounterValue("jwt-login:" + XXHashUtils.xxhash64(token)) != 0L) {
			throw new BadRequestException("Reuse of tokens is not allowed!");
		}
	}

	private User authenticateUserViaPassword(Credentials credentials) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		// The char[] password is passed through UserUtils.wipeAfterUse, and the authentication
		// manager receives it as a byte array inside the callback.
		User user = (User) UserUtils.wipeAfterUse(credentials.password,
				passwordBytes -> AuthenticationManager.getInstance().authenticate(credentials.username,
						(byte[]) passwordBytes, userIndex, optionIndex, true));

		// A null user gives one message whether the name or the password was wrong.
		if (user == null) {
			throw new BadRequestException("Invalid username or password");
		}

		// Audit entries are written only when the server configuration includes users in the
		// service log.
		if (serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userAuthentication(user.getUsername());
		}
		return user;
	}

	@Path("access-key")
	@POST
	@Operation(summary = "Returns the access key of a user.", description = "Authenticates the user based on given credentials which can be either the password or an existing access key. "
			+ " Generates and returns a new access key if a password has been provided.", tags = {
					"Users" })
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@RequiresNoLogin
	public String authenticateWithPasswordOrAccessKey(@RequestBody Credentials credentials) throws StorageException {
		// Check whether we got passed an access key as password
		User user = serviceInfo.getAuthenticationRequestHandler()
				.authenticateViaEncryptedAccessToken(credentials.username, new String(credentials.password));
		// The password field held a valid access key, so that same key is returned and no new key
		// is stored.
		if (user != null) {
			return new String(credentials.password);
		}

		// Check for password and generate a new access key
		user = authenticateUserViaPassword(credentials);
		EncryptedAccessKeyIndex accessKeyIndex = openGlobalIndex(EncryptedAccessKeyIndex.class);
		// Reached only when the password was not an access key. Each successful call stores
		// another key, so two password logins yield two separate keys.
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(user.getUsername(), accessKeyIndex);
	}

	public static final class Credentials {

		@JsonProperty("username")
		public String username;

		/**
		 * Kept as char[] so the password can be wiped after use. The schema presents it as a
		 * string, and Jackson reads a JSON string into the array.
		 */
		@JsonProperty("password")
		@Schema(implementation = String.class)
		public char[] password;

		/**
		 * Defaults to false when the JSON omits it.
		 */
		@JsonProperty("stayLoggedIn")
		public boolean stayLoggedIn;

		// Needed for Jackson
		@SuppressWarnings("unused")
		public Credentials() {
			// nothing to do here
		}

		public Credentials(String username, String password, boolean stayLoggedIn) {
			this.username = username;
			this.password = password.toCharArray();
			this.stayLoggedIn = stayLoggedIn;
		}
	}
}
