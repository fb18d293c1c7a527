package com.melnevo.core.authenticate;

import com.google.common.hash.Hashing;
import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Authenticates incoming requests via the session cookie, a bearer token or basic authentication with an access key,
 * and creates and removes the session cookies. Resolved users are cached per session token and per access key; the
 * caches of all nodes are invalidated through the {@link IMessageBroker}.
 */
public class AuthenticationRequestHandler {

	/** Channel on which invalidated session tokens are sent (one message per token). */
	private static final String INVALIDATE_SESSION_TOKEN_CHANNEL = "invalidate-session-cache-token";

	/** Channel on which users whose cached sessions are outdated are sent (one message per username). */
	private static final String INVALIDATE_SESSION_USER_CHANNEL = "invalidate-session-cache-user";

	/** Channel on which the access token caches are cleared. */
	private static final String CLEAR_ACCESS_TOKEN_CACHE_CHANNEL = "clear-access-token-cache";

	/** Length of the random part of a session token. */
	private static final int SESSION_TOKEN_RANDOM_LENGTH = 32;

	/** Separator between the username and the random part of a session token, as {@link SessionIndex} expects. */
	private static final String SESSION_TOKEN_USER_SEPARATOR = ":";

	/** Separator between the random part of a session token and its optional suffix. */
	private static final String SESSION_TOKEN_SUFFIX_SEPARATOR = "-";

	/** Checks access keys against their stored hashes. */
	private static final HashedStoredPasswordAuthenticator ACCESS_KEY_AUTHENTICATOR =
			new HashedStoredPasswordAuthenticator();

	/** The session cookie of this instance. */
	private final SessionCookie sessionCookie;

	/** Storage system to open the user, session and access key indexes from. */
	private final GlobalStorageSystem globalStorageSystem;

	/** Users resolved from session tokens, by session token. */
	private final Map<String, CachedUser> sessionCache = new ConcurrentHashMap<>();

	/** Users resolved from access keys, by username and unencrypted access key. */
	private final Map<Pair<String, String>, CachedUser> accessTokenCache = new ConcurrentHashMap<>();

	/**
	 * Constructor. Registers the cache invalidation listeners at the given message broker.
	 *
	 * @param port
	 *            the port the server listens on, part of the session cookie name
	 * @param instanceName
	 *            the name of the instance, part of the session cookie name; may be empty
	 */
	public AuthenticationRequestHandler(int port, String instanceName, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) {
		this.sessionCookie = new SessionCookie(port, instanceName);
		this.globalStorageSystem = globalStorageSystem;
		messageBroker.registerListener(INVALIDATE_SESSION_TOKEN_CHANNEL, sessionCache::remove);
		messageBroker.registerListener(INVALIDATE_SESSION_USER_CHANNEL,
				username -> sessionCache.values().removeIf(cached -> cached.getUsernameWithoutAccess().equals(username)));
		messageBroker.registerListener(CLEAR_ACCESS_TOKEN_CACHE_CHANNEL, unused -> accessTokenCache.clear());
	}

	/**
	 * Drops the cached sessions of the given users on all nodes, so their user data is read again on the next request.
	 */
	public static void invalidateSessionCacheForUsers(Collection<String> usernames, IMessageBroker messageBroker) {
		for (String username : usernames) {
			messageBroker.sendMessage(INVALIDATE_SESSION_USER_CHANNEL, username);
		}
	}

	/** Clears the access token caches on all nodes. */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		messageBroker.sendMessage(CLEAR_ACCESS_TOKEN_CACHE_CHANNEL, CLEAR_ACCESS_TOKEN_CACHE_CHANNEL);
	}

	/**
	 * Returns the user of the given request, or <code>null</code> if the request is not authenticated. The session
	 * cookie is tried first, then a bearer token and finally basic authentication with an access key. Using a session
	 * extends its timeout.
	 *
	 * @param refreshedSessionCookieConsumer
	 *            receives the session cookie with the extended lifetime if the request was authenticated via its
	 *            session; may be <code>null</code> if the cookie should not be renewed
	 */
	public @Nullable User authenticate(ContainerRequestContext requestContext,
			@Nullable Consumer<NewCookie> refreshedSessionCookieConsumer) throws StorageException {
		Optional<String> sessionToken = getSessionToken(requestContext);
		if (sessionToken.isPresent()) {
			User user = authenticateViaSession(sessionToken.get(), requestContext.getUriInfo().getBaseUri(),
					refreshedSessionCookieConsumer);
			if (user != null) {
				return user;
			}
		}

		String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		Pair<String, String> basicCredentials = SecurityUtils.getBasicAuthenticationCredentials(authHeader);
		User bearerUser = BearerAuthenticationHelper.ADMIN_LOGIN_INSTANCE.authenticate(authHeader, basicCredentials);
		if (bearerUser != null) {
			return bearerUser;
		}
		if (basicCredentials != null) {
			return authenticateViaEncryptedAccessToken(basicCredentials.getFirst(), basicCredentials.getSecond());
		}
		return null;
	}

	/**
	 * Returns the user of the given session token if the session is still active, extending its timeout, or
	 * <code>null</code> otherwise.
	 */
	private @Nullable User authenticateViaSession(String sessionToken, URI baseUri,
			@Nullable Consumer<NewCookie> refreshedSessionCookieConsumer) throws StorageException {
		SessionIndex sessionIndex = globalStorageSystem.openGlobalIndex(SessionIndex.class);
		Optional<SessionDuration> sessionDuration = sessionIndex.getSessionDuration(sessionToken);
		if (sessionDuration.isEmpty() || !sessionDuration.get().isSessionActive()) {
			sessionCache.remove(sessionToken);
			return null;
		}

		User user = getSessionUser(sessionToken);
		if (user == null) {
			return null;
		}

		SessionDuration extendedDuration = sessionIndex.extendTimeout(sessionToken);
		if (refreshedSessionCookieConsumer != null) {
			refreshedSessionCookieConsumer
					.accept(sessionCookie.createSessionCookie(baseUri, sessionToken, getCookieMaxAge(extendedDuration)));
		}
		return user;
	}

	/** Returns the user the session token belongs to, from the cache if possible. */
	private @Nullable User getSessionUser(String sessionToken) throws StorageException {
		CachedUser cachedUser = sessionCache.get(sessionToken);
		if (cachedUser != null && cachedUser.isValid()) {
			return cachedUser.access();
		}

		String username = sessionToken.substring(0, sessionToken.lastIndexOf(SESSION_TOKEN_USER_SEPARATOR));
		User user = globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(username);
		if (user == null) {
			sessionCache.remove(sessionToken);
			return null;
		}
		sessionCache.put(sessionToken, new CachedUser(user));
		return user;
	}

	/**
	 * Returns the user with the given name if the given access key is one of the user's access keys, or
	 * <code>null</code> if the user does not exist or the key does not match.
	 */
	public @Nullable User authenticateViaEncryptedAccessToken(String username, String unencryptedAccessKey)
			throws StorageException {
		Pair<String, String> cacheKey = Pair.createPair(username, unencryptedAccessKey);
		CachedUser cachedUser = accessTokenCache.get(cacheKey);
		if (cachedUser != null && cachedUser.isValid()) {
			return cachedUser.access();
		}

		User user = globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(username);
		if (user == null) {
			return null;
		}

		for (AccessKey accessKey : globalStorageSystem.openGlobalIndex(EncryptedAccessKeyIndex.class)
				.getAccessKeys(username)) {
			// The stored hash has the form "<authenticator>:<hash>$<salt>"; the authenticator checks the part
			// after the name. A fresh byte array is needed per check, as hashing wipes it.
			String[] hashParts = accessKey.getHash().split(IUserAuthenticator.SEPARATOR, 2);
			String authentication = hashParts[hashParts.length - 1];
			if (ACCESS_KEY_AUTHENTICATOR.authenticate(user,
					SecurityUtils.asByteArray(unencryptedAccessKey.toCharArray()), authentication, null)) {
				accessTokenCache.put(cacheKey, new CachedUser(user));
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns the CSRF token of the session of the given request, derived from its session token, or
	 * <code>null</code> if the request has no session cookie.
	 */
	public @Nullable String getCsrfToken(ContainerRequestContext requestContext) {
		return getSessionToken(requestContext)
				.map(sessionToken -> Hashing.sha256().hashString(sessionToken, StandardCharsets.UTF_8).toString())
				.orElse(null);
	}

	/** Returns the duration of the session of the given request, if it has a stored session. */
	public Optional<SessionDuration> getSessionDuration(ContainerRequestContext requestContext,
			SessionIndex sessionIndex) throws StorageException {
		Optional<String> sessionToken = getSessionToken(requestContext);
		if (sessionToken.isEmpty()) {
			return Optional.empty();
		}
		return sessionIndex.getSessionDuration(sessionToken.get());
	}

	/**
	 * Starts a new session for the given user with the default duration and adds its cookie to the response.
	 *
	 * @param stayLoggedIn
	 *            whether the session should last for the extended "stay logged in" duration
	 */
	public Response.ResponseBuilder setSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			URI baseUri, SessionIndex sessionIndex, boolean stayLoggedIn) throws StorageException {
		return setSessionCookieHeader(user, responseBuilder, baseUri, sessionIndex, null,
				SessionDuration.withDefaultTimeout(stayLoggedIn));
	}

	/**
	 * Starts a new session for the given user with the given duration and adds its cookie to the response.
	 *
	 * @param sessionSuffix
	 *            appended to the session token to mark the kind of session; may be <code>null</code>
	 */
	public Response.ResponseBuilder setSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			URI baseUri, SessionIndex sessionIndex, @Nullable String sessionSuffix, SessionDuration sessionDuration)
			throws StorageException {
		return responseBuilder.cookie(createSessionCookie(user, baseUri, sessionIndex, sessionSuffix, sessionDuration));
	}

	/**
	 * Stores a new session for the given user and returns the cookie that carries its token. The token starts with the
	 * username followed by a colon, as {@link SessionIndex#removeTokensForUsers(Collection)} expects.
	 *
	 * @param sessionSuffix
	 *            appended to the session token to mark the kind of session; may be <code>null</code>
	 */
	public NewCookie createSessionCookie(User user, URI baseUri, SessionIndex sessionIndex,
			@Nullable String sessionSuffix, SessionDuration sessionDuration) throws StorageException {
		String sessionToken = user.getUsername() + SESSION_TOKEN_USER_SEPARATOR
				+ SecurityUtils.getRandomString(SESSION_TOKEN_RANDOM_LENGTH);
		if (sessionSuffix != null) {
			sessionToken += SESSION_TOKEN_SUFFIX_SEPARATOR + sessionSuffix;
		}
		sessionIndex.storeSessionDuration(sessionToken, sessionDuration);
		return sessionCookie.createSessionCookie(baseUri, sessionToken, getCookieMaxAge(sessionDuration));
	}

	/**
	 * Ends the session of the given request: removes it from the index, drops it from the session caches of all nodes
	 * and adds a cookie to the response that deletes the session cookie in the browser.
	 */
	public void removeSessionCookie(ContainerRequestContext requestContext, Response.ResponseBuilder responseBuilder,
			SessionIndex sessionIndex, IMessageBroker messageBroker, URI baseUri) throws StorageException {
		Optional<String> sessionToken = getSessionToken(requestContext);
		if (sessionToken.isPresent()) {
			sessionIndex.removeSession(sessionToken.get());
			messageBroker.sendMessage(INVALIDATE_SESSION_TOKEN_CHANNEL, sessionToken.get());
		}
		responseBuilder.cookie(sessionCookie.createSessionRemovalCookie(baseUri));
	}

	/** Returns the session token from the session cookie of the given request, if present. */
	private Optional<String> getSessionToken(ContainerRequestContext requestContext) {
		Cookie cookie = requestContext.getCookies().get(sessionCookie.getSessionCookieName());
		if (cookie == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(cookie.getValue())
				.filter(sessionToken -> sessionToken.contains(SESSION_TOKEN_USER_SEPARATOR));
	}

	/** The session cookie is kept by the browser until the end of life of the session. */
	private static Duration getCookieMaxAge(SessionDuration sessionDuration) {
		return Duration.between(DateTimeUtils.now(), sessionDuration.endOfLife());
	}
}
