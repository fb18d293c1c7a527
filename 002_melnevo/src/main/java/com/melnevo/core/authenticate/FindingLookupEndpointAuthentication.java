package com.melnevo.core.authenticate;

import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.DefaultProjectRoles;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.user.User;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Double-Checks that the correct shared-secret is provided for the urls about the local endpoint to check */
public class FindingLookupEndpointAuthentication {

	/**
	 * The path is matched with no leading slash, an optional "vX.Y.Z" version and a restricted
	 * project id character set; anything after findings-lookup is allowed.
	 */
	private static final Pattern ENDPOINT = Pattern
			.compile("^api(?:/v[0-9]+\\.[0-9]+\\.[0-9]+)?/projects/[-_.a-zA-Z0-9]+/findings-lookup(/.*)?$");

	/** the name of the internal user used for the findings-lookup endpoint */
	public static final String FINDING_LOOKUP_INTERNAL_MELNEVO_USER_NAME = "finding-lookup-internal-melnevo-user";

	/**
	 * If the shared secret configured in the {@link RemoteFindingsTrackingServerOption} is provided as bearer token for
	 * a findings-lookup endpoint, this handler returns a temporary user. Any other request is ignored and will be
	 * processed "regularly".
	 *
	 * @return A {@link User} with the {@link DefaultProjectRoles#FINDING_LOOKUP_TECHNICAL_USER} role, if the shared
	 * secret can be verified.
	 */
	public static Optional<User> handleFindingsTrackingAuthentication(ContainerRequestContext context,
			@Nullable String authHeader, ServerOptionIndex serverOptionIndex,
			PermissionIndex permissionIndex) throws StorageException {
		// Returning empty hands the request to normal authentication instead of rejecting it.
		if (StringUtils.isEmpty(authHeader)) {
			return Optional.empty();
		}

		String urlPath = context.getUriInfo().getPath();
		Matcher matcher = ENDPOINT.matcher(urlPath);
		if (!matcher.matches()) {
			return Optional.empty();
		}

		// The option is looked up on every request, so configuration changes apply without a
		// restart.
		RemoteFindingsTrackingServerOption option = ServerOptionRegistry.getInstance()
				.getServerOption("findings.remote-tracking", RemoteFindingsTrackingServerOption.class, serverOptionIndex);

		return authenticate(permissionIndex, authHeader, option);
	}

	private static Optional<User> authenticate(PermissionIndex permissionIndex, @Nullable String authHeader,
			RemoteFindingsTrackingServerOption option) throws StorageException {
		if (!option.enableLocalLookupEndpoint) {
			return Optional.empty();
		}

		String sharedSecret = option.sharedSecret;

		// An empty secret switches the check off, so an empty token can never match.
		if (StringUtils.isEmpty(sharedSecret)) {
			return Optional.empty();
		}

		List<String> tokens = SecurityUtils.extractBearerTokens(authHeader);
		for (String token : tokens) {
			byte[] providedTokenBytes = token.getBytes(StandardCharsets.UTF_8);
			byte[] sharedSecretBytes = sharedSecret.getBytes(StandardCharsets.UTF_8);
			// Constant-time comparison, so the response time gives no clue to how many leading
			// bytes match.
			if (MessageDigest.isEqual(sharedSecretBytes, providedTokenBytes)) {
				return Optional.of(createTemporaryFindingsTrackingUser(permissionIndex));
			}
		}
		return Optional.empty();
	}

	/**
	 * Creates a temporary user with the minimal role needed to call the local findings-lookup endpoint
	 */
	private static User createTemporaryFindingsTrackingUser(PermissionIndex permissionIndex) throws StorageException {
		// Built fresh on each call with an empty password and the "DenyAll" argument; access comes
		// only from the role assigned below.
		User user = new User(FINDING_LOOKUP_INTERNAL_MELNEVO_USER_NAME, "", "", "", "DenyAll");
		Set<String> globalProjectRoleIds = permissionIndex.getGlobalProjectRoles(ESubjectType.USER,
				FINDING_LOOKUP_INTERNAL_MELNEVO_USER_NAME);

		// The role is assigned only when missing, so repeated calls do not store it again.
		if (!globalProjectRoleIds.contains(DefaultProjectRoles.FINDING_LOOKUP_TECHNICAL_USER.getReadableName())) {
			PermissionUtils.assignProjectRole(permissionIndex, user, DefaultProjectRoles.FINDING_LOOKUP_TECHNICAL_USER);
		}

		return user;
	}
}
