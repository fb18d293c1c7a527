package com.melnevo.core.authenticate.monitoring;

import com.melnevo.core.option.HashedPasswordOptionUtils;
import com.melnevo.core.options.PrometheusServiceOption;
import com.melnevo.core.permissions.DefaultGlobalRoles;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Strings;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class that provides utility methods for authenticating users
 * via the prometheus service.
 */
public class PrometheusAuthenticationHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Denotes the regex for the endpoint of the prometheus service. */
	private static final Pattern PROMETHEUS_ENDPOINT_PATTERN = Pattern
			.compile("^api(?:/v[0-9]+\\.[0-9]+\\.[0-9]+)?/monitoring/prometheus$");

	/**
	 * The username used to identify a user that was temporarily created to assign the {@link DefaultGlobalRoles#MONITORING}
	 * role when authenticating with Prometheus. This user is not persisted.
	 */
	public static final String PROMETHEUS_MONITORING_INTERNAL_MELNEVO_USER_NAME = "prometheus-monitoring-internal-melnevo-user";

	/**
	 * Checks whether the current request is a Prometheus request
	 * by looking at the request path.
	 */
	public static boolean isPrometheusRequest(ContainerRequestContext requestContext) {
		// The path is matched without a leading slash. For example, "api/monitoring/prometheus"
		// and "api/v9.1.0/monitoring/prometheus" match, but "api/v9/monitoring/prometheus" does
		// not, because a version needs three numeric parts.
		return PROMETHEUS_ENDPOINT_PATTERN.matcher(requestContext.getUriInfo().getPath()).matches();
	}

	/**
	 * Authenticates a request to the prometheus service endpoint with the given prometheus service option. Returns the
	 * user to use for the authentication (it might be {@code null}).
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static @Nullable User authenticate(
			PermissionIndex permissionIndex, @Nullable String authHeader, ContainerRequestContext requestContext,
			PrometheusServiceOption option
	)
			throws StorageException {
		// A disabled service yields no user, even when a valid token is supplied.
		if (!option.enableService) {
			return null;
		}

		// We take the secret of the prometheus service option as a token that's used for authentication independent of
		// the actual username. A user that logs in with prometheus monitoring will not be authenticated as the user that
		// is being used for authentication, instead a temporarily (unpersisted) internal user that only owns the global
		// 'Monitoring' role will be created.
		String hashedPasswordAndSalt = option.secret;
		// With no secret configured, no token is checked and every call returns the monitoring
		// user.
		if (StringUtils.isEmpty(hashedPasswordAndSalt)) {
			return createTemporaryPrometheusUser(permissionIndex);
		}

		// The token may be passed either as the (deprecated) query parameter 'token' or via Bearer authentication in
		// the auth header, so both are checked.
		String token = requestContext.getUriInfo().getQueryParameters().getFirst("token");
		// The query parameter is checked before the header, and a match logs the deprecation
		// warning on every such request.
		if (token != null
				&& HashedPasswordOptionUtils.isPasswordCorrectForOption(
				hashedPasswordAndSalt, Strings.toUTF8ByteArray(token))) {
			LOGGER.warn(
					"Authentication via query parameter has been deprecated for the prometheus service. Migrate to "
							+ "Bearer Authentication via HTTP Headers.");
			return createTemporaryPrometheusUser(permissionIndex);
		}

		if (authHeader == null) {
			return null;
		}

		// The parts are not trimmed. "Basic x,Bearer y" matches on its second part, but in "Basic
		// x, Bearer y" that part starts with a space and is skipped.
		String[] authMethods = authHeader.split(",");
		for (String authMethod : authMethods) {
			// If the prometheus token is set, we check whether the authentication token is correct.
			// The bearer token is prefixed with 'Bearer '
			if (authMethod.startsWith("Bearer ")) {
				// The first Bearer value that matches the secret wins, and later parts are not
				// inspected.
				String password = authMethod.substring("Bearer ".length());
				if (HashedPasswordOptionUtils.isPasswordCorrectForOption(
						hashedPasswordAndSalt, Strings.toUTF8ByteArray(password))) {
					return createTemporaryPrometheusUser(permissionIndex);
				}
			}
		}
		return null;
	}

	private static User createTemporaryPrometheusUser(PermissionIndex permissionIndex) throws StorageException {
		// A fresh, unpersisted instance is built per call, so role changes on it do not carry over
		// between requests.
		User user = new User(PROMETHEUS_MONITORING_INTERNAL_MELNEVO_USER_NAME, "", "", "", "DenyAll");
		PermissionUtils.assignGlobalRole(permissionIndex, user, DefaultGlobalRoles.MONITORING);
		return user;
	}
}
