package com.melnevo.service.framework.authentication;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.FindingLookupEndpointAuthentication;
import com.melnevo.core.authenticate.monitoring.PrometheusAuthenticationHelper;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.PrometheusServiceOption;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.framework.MelnevoServiceEnvironment;
import com.melnevo.service.framework.MelnevoServiceInfo;
import com.melnevo.service.framework.ResourceAnnotations;

import jakarta.annotation.Priority;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Signs in the user of each request through the {@link AuthenticationRequestHandler}: the session cookie (whose
 * lifetime each request extends), a bearer token, or basic authentication with an access key; requests to the
 * Prometheus endpoint and to the findings lookup endpoint may also use their shared secrets. A request to a service
 * that needs a login (any service not marked {@link RequiresNoLogin}) without a signed-in user is answered with 401
 * (a browser navigating to a page is sent to the login page instead). A request that changes data and is
 * authenticated by the session cookie must prove that it comes from the server's own pages: by the CSRF token of its
 * session (header {@value #CSRF_TOKEN_HEADER} or query parameter {@value #CSRF_TOKEN_PARAMETER}) or by an
 * {@code Origin} header naming this server.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/** Name of the request header that carries the CSRF token of the session. */
	public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";

	/** Name of the query parameter that carries the CSRF token (the server-rendered pages post to their route with it). */
	public static final String CSRF_TOKEN_PARAMETER = "csrfToken";

	/** Name of the request property holding the session cookie with the extended lifetime. */
	private static final String REFRESHED_SESSION_COOKIE_PROPERTY = AuthenticationFilter.class.getName()
			+ ".refreshed-session-cookie";

	/** The HTTP methods that change no data and need no CSRF protection. */
	private static final Set<String> SAFE_METHODS = Set.of(HttpMethod.GET, HttpMethod.HEAD, HttpMethod.OPTIONS);

	/** The realm named in the {@code WWW-Authenticate} header of the 401 answers. */
	private static final String REALM = "Basic realm=\"Melnevo\"";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The server-wide environment of the services. */
	private final MelnevoServiceEnvironment environment;

	/** Constructor. */
	public AuthenticationFilter(MelnevoServiceEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		MelnevoServiceInfo serviceInfo = MelnevoServiceInfo.of(environment, requestContext);
		User user;
		try {
			user = authenticate(requestContext);
		} catch (StorageException e) {
			LOGGER.error("Authentication of a request to " + requestContext.getUriInfo().getPath() + " failed: "
					+ e.getMessage(), e);
			requestContext.abortWith(Response.serverError().entity("Authentication failed: " + e.getMessage())
					.type(MediaType.TEXT_PLAIN).build());
			return;
		}
		if (user != null) {
			serviceInfo.setUser(user);
			return;
		}
		if (!needsLogin(requestContext)) {
			return;
		}
		requestContext.abortWith(createNotAuthenticatedResponse(requestContext));
	}

	/** Adds the session cookie with the extended lifetime to the response. */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		Object cookie = requestContext.getProperty(REFRESHED_SESSION_COOKIE_PROPERTY);
		if (cookie instanceof NewCookie newCookie && !responseContext.getHeaders().containsKey(HttpHeaders.SET_COOKIE)) {
			responseContext.getHeaders().add(HttpHeaders.SET_COOKIE, newCookie);
		}
	}

	/**
	 * Returns the user of the request, <code>null</code> if it carries no valid credentials.
	 *
	 * @throws ForbiddenException
	 *             if the request is authenticated by its session but fails the CSRF check.
	 */
	private @Nullable User authenticate(ContainerRequestContext requestContext) throws StorageException {
		GlobalStorageSystem globalStorageSystem = environment.getIndexLayer().openGlobalStorageSystem();
		if (Boolean.TRUE.equals(MelnevoSystemProperties.AUTHENTICATION_DISABLED.getValue())) {
			return globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(UserUtils.ADMIN_USER_NAME);
		}

		String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		Optional<User> secretUser = authenticateWithSharedSecret(requestContext, authHeader, globalStorageSystem);
		if (secretUser.isPresent()) {
			return secretUser.get();
		}

		User user = environment.getAuthenticationRequestHandler().authenticate(requestContext,
				cookie -> requestContext.setProperty(REFRESHED_SESSION_COOKIE_PROPERTY, cookie));
		boolean viaSession = requestContext.getProperty(REFRESHED_SESSION_COOKIE_PROPERTY) != null;
		if (user != null && viaSession && !SAFE_METHODS.contains(requestContext.getMethod())) {
			checkCsrf(requestContext);
		}
		return user;
	}

	/**
	 * Authenticates requests to the Prometheus endpoint and to the findings lookup endpoint with the shared secrets of
	 * their server options, as temporary users with just the roles these endpoints need.
	 */
	private static Optional<User> authenticateWithSharedSecret(ContainerRequestContext requestContext,
			@Nullable String authHeader, GlobalStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		PermissionIndex permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		if (PrometheusAuthenticationHelper.isPrometheusRequest(requestContext)) {
			PrometheusServiceOption option = ServerOptionRegistry.getInstance()
					.getServerOption(PrometheusServiceOption.OPTION_ID, PrometheusServiceOption.class, serverOptionIndex);
			User user = PrometheusAuthenticationHelper.authenticate(permissionIndex, authHeader, requestContext,
					option);
			if (user != null) {
				return Optional.of(user);
			}
		}
		return FindingLookupEndpointAuthentication.handleFindingsTrackingAuthentication(requestContext, authHeader,
				serverOptionIndex, permissionIndex);
	}

	/**
	 * Checks that a data-changing request authenticated by its session comes from the server's own pages: it carries
	 * the session's CSRF token or an {@code Origin} header naming this server.
	 */
	private void checkCsrf(ContainerRequestContext requestContext) {
		String expectedToken = environment.getAuthenticationRequestHandler().getCsrfToken(requestContext);
		String token = requestContext.getHeaderString(CSRF_TOKEN_HEADER);
		if (token == null) {
			token = requestContext.getUriInfo().getQueryParameters().getFirst(CSRF_TOKEN_PARAMETER);
		}
		if (token != null && expectedToken != null && MessageDigest.isEqual(
				token.getBytes(StandardCharsets.UTF_8), expectedToken.getBytes(StandardCharsets.UTF_8))) {
			return;
		}
		String origin = requestContext.getHeaderString("Origin");
		if (token == null && origin != null && isOwnOrigin(origin, requestContext.getUriInfo().getBaseUri())) {
			return;
		}
		throw new ForbiddenException("The request lacks the CSRF token of the session.");
	}

	/** Returns whether the given origin (scheme, host and port) is the one of the given base URI. */
	private static boolean isOwnOrigin(String origin, URI baseUri) {
		try {
			URI originUri = URI.create(origin);
			return baseUri.getScheme().equalsIgnoreCase(originUri.getScheme())
					&& baseUri.getHost().equalsIgnoreCase(originUri.getHost())
					&& effectivePort(baseUri) == effectivePort(originUri);
		} catch (IllegalArgumentException | NullPointerException e) {
			return false;
		}
	}

	/** Returns the port of the URI, the default port of its scheme if it names none. */
	private static int effectivePort(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/** Returns whether the matched service needs a login: all but the login page and the {@link RequiresNoLogin} ones. */
	private static boolean needsLogin(ContainerRequestContext requestContext) {
		return !ResourceAnnotations.isPresent(requestContext, RequiresNoLogin.class)
				&& !AuthenticationManager.LOGIN_PAGE_URL.equals(requestContext.getUriInfo().getPath());
	}

	/**
	 * Answers a request without a signed-in user: a browser navigating to a page (a GET that accepts HTML first) is
	 * redirected to the login page, which returns to the page afterwards; all others get 401.
	 */
	private static Response createNotAuthenticatedResponse(ContainerRequestContext requestContext) {
		if (HttpMethod.GET.equals(requestContext.getMethod()) && !requestContext.getAcceptableMediaTypes().isEmpty()
				&& MediaType.TEXT_HTML_TYPE.isCompatible(requestContext.getAcceptableMediaTypes().getFirst())
				&& !requestContext.getAcceptableMediaTypes().getFirst().isWildcardType()) {
			URI loginPage = requestContext.getUriInfo().getBaseUriBuilder().path(AuthenticationManager.LOGIN_PAGE_URL)
					.queryParam("target", requestContext.getUriInfo().getPath()).build();
			return Response.seeOther(loginPage).build();
		}
		return Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, REALM)
				.entity("Authentication required.").type(MediaType.TEXT_PLAIN).build();
	}
}
