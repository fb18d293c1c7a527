package com.melnevo.core.authenticate.monitoring;

import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.option.HashedPasswordOptionUtils;
import com.melnevo.core.options.PrometheusServiceOption;
import com.melnevo.core.permissions.DefaultGlobalRoles;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Strings;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Helper to handle the authentication for Prometheus calls. */
public class PrometheusAuthenticationHelper {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The path is matched without a leading slash and must match whole, so
	 * "api/monitoring/prometheus" and "api/v1.2.3/monitoring/prometheus" match, while
	 * "api/v1.2/monitoring/prometheus" or a trailing slash do not.
	 */
	private static final Pattern PROMETHEUS_ENDPOINT_PATTERN = Pattern.compile("^api(?:/v[0-9]+\\.[0-9]+\\.[0-9]+)?/monitoring/prometheus$");
	/** Temporary virtual user that is added to the permission index and used to check permissions. It gets the
	 * {@link DefaultGlobalRoles#MONITORING} role assigned.*/
	public static final String PROMETHEUS_MONITORING_INTERNAL_MELNEVO_USER_NAME = "prometheus-monitoring-internal-melnevo-user";

	/** Returns true if the container request refers to the prometheus metrics endpoint */
	public static boolean isPrometheusRequest(ContainerRequestContext requestContext) {
		return PROMETHEUS_ENDPOINT_PATTERN.matcher(requestContext.getUriInfo().getPath()).matches();
	}

	/** Checks the secret provided in the auth header and returns a internal virtual user with monitoring
	 * permissions or null if no/an invalid secret was passed. */
	public static @Nullable User authenticate(
		PermissionIndex permissionIndex, @Nullable String authHeader,
		ContainerRequestContext requestContext, PrometheusServiceOption prometheusServiceOption
	)
		throws StorageException {

		// A disabled service never yields a user, whatever secret or header the request carries.
		if (!prometheusServiceOption.enableService) {
			return null;
		}

		String prometheusSecret = prometheusServiceOption.secret;

		// Service is enabled but no secret is configured - let everybody through.
		if (StringUtils.isEmpty(prometheusSecret)) {
			return createTemporaryPrometheusUser(permissionIndex);
		}

		// The query token is checked before the bearer header; if both are present and the query
		// one is correct, the header is never looked at.
		String tokenQueryValue = requestContext.getUriInfo().getQueryParameters().getFirst("token");
		if (tokenQueryValue != null && HashedPasswordOptionUtils.isPasswordCorrectForOption(prometheusSecret,
			Strings.toUTF8ByteArray(tokenQueryValue))) {
			// Logged on every successful query-token request, not just once.
			LOGGER.warn("Authentication via query parameter has been deprecated for the prometheus service. Migrate to "
					+ "Bearer Authentication via HTTP Headers.");
			return createTemporaryPrometheusUser(permissionIndex);
		}

		// Every bearer token in the header is tried in turn; the first one matching the hashed
		// secret wins, and none matching falls through to null.
		List<String> bearerTokens = SecurityUtils.extractBearerTokens(authHeader);
		for (String token : bearerTokens) {
			if (HashedPasswordOptionUtils.isPasswordCorrectForOption(prometheusSecret, Strings.toUTF8ByteArray(token))) {
				return createTemporaryPrometheusUser(permissionIndex);
			}
		}

		return null;
	}

	/**
	 * Builds a fresh user object on each call but only writes the role into the permission index
	 * when the index does not already list it, so repeated requests do not re-assign the role.
	 */
	private static User createTemporaryPrometheusUser(PermissionIndex permissionIndex)
			throws StorageException {
		User prometheusUser = new User(PROMETHEUS_MONITORING_INTERNAL_MELNEVO_USER_NAME, "", "", "",
				"DenyAll");
		Set<String> globalRoles = permissionIndex.getGlobalRoles(ESubjectType.USER,
				PROMETHEUS_MONITORING_INTERNAL_MELNEVO_USER_NAME);
		// The comparison uses the readable role name, so the set from the index is expected to
		// hold readable names.
		if (!globalRoles.contains(DefaultGlobalRoles.MONITORING.getReadableName())) {
			PermissionUtils.assignGlobalRole(permissionIndex, prometheusUser, DefaultGlobalRoles.MONITORING);
		}
		return prometheusUser;
	}
}
