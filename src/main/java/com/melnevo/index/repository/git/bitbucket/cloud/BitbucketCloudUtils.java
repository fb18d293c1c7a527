package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex.AccessToken;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Utilities for the Melnevo Bitbucket Cloud app: access tokens of app installations, clone URLs and the account
 * identifier that a Bitbucket Cloud connector keeps to connect with the installation's token.
 */
public class BitbucketCloudUtils {

	/** The key of the Melnevo app, as given in the app descriptor that Bitbucket installs. */
	private static final String APP_KEY = "melnevo-bitbucket-app";

	/** The Bitbucket Cloud site that issues access tokens. */
	private static final String SITE_URL = "https://bitbucket.org/";

	/** The path of the token endpoint below {@link #SITE_URL}. */
	private static final String ACCESS_TOKEN_PATH = "site/oauth2/access_token";

	/** The grant type that swaps a JWT signed with the installation's shared secret for an access token. */
	private static final String JWT_GRANT_TYPE = "urn:bitbucket:oauth2:jwt";

	/** How long the JWT sent to the token endpoint is valid. */
	private static final Duration JWT_VALIDITY = Duration.ofMinutes(3);

	/** A stored token that expires sooner than this is replaced by a new one. */
	private static final Duration MINIMUM_TOKEN_VALIDITY = Duration.ofMinutes(5);

	/** Prefix of the names under which installation tokens are kept in the {@link AccessTokenIndex}. */
	private static final String TOKEN_NAME_PREFIX = "bitbucket-cloud-installation:";

	/** The name of the clone link that holds the HTTPS clone URL. */
	private static final String HTTPS_CLONE_LINK_NAME = "https";

	private BitbucketCloudUtils() {
		throw new UnsupportedOperationException("Utility class");
	}

	/**
	 * Returns an access token for the given app installation, reusing the one kept in the access token index while
	 * it is valid for at least five more minutes, and requesting a new one from Bitbucket Cloud otherwise.
	 */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, BitbucketInstallation installation)
			throws ServiceCallException, StorageException {
		return accessTokenIndex.getOrCreateToken(
				getTokenName(installation.getInstallationUsername(), installation.getClientKey()),
				MINIMUM_TOKEN_VALIDITY, () -> requestInstallationToken(installation));
	}

	/**
	 * Removes the access token of the app installation with the given user name and client key from the access
	 * token index, e.g. when the app is uninstalled.
	 */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey) throws StorageException {
		accessTokenIndex.removeToken(getTokenName(installationUsername, clientKey));
	}

	private static String getTokenName(String installationUsername, String clientKey) {
		return TOKEN_NAME_PREFIX + installationUsername + ":" + clientKey;
	}

	/**
	 * Swaps a JWT for the installation, signed with its shared secret, for an access token at the token endpoint of
	 * Bitbucket Cloud.
	 */
	private static AccessToken requestInstallationToken(BitbucketInstallation installation)
			throws ServiceCallException {
		Instant requestTime = Instant.now();
		ITokenApi tokenApi = Retrofit.builder(SITE_URL).withNoAuthentication().create(ITokenApi.class);
		TokenResponse response = tokenApi.requestAccessToken("JWT " + createJwt(installation, requestTime),
				JWT_GRANT_TYPE);
		if (response == null || response.accessToken() == null) {
			throw new ServiceCallException(
					"Bitbucket Cloud returned no access token for installation " + installation.getClientKey());
		}
		return new AccessToken(response.accessToken(), requestTime.plusSeconds(response.expiresInSeconds()));
	}

	/**
	 * Creates the JWT that authenticates the token request: issued by the app for the installation (client key),
	 * bound to the token request by its query string hash and signed with the installation's shared secret (HS256).
	 */
	private static String createJwt(BitbucketInstallation installation, Instant issuedAt)
			throws ServiceCallException {
		String sharedSecret = installation.getSharedSecret();
		if (sharedSecret == null) {
			throw new ServiceCallException(
					"The Bitbucket Cloud installation " + installation.getClientKey() + " has no shared secret");
		}
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(APP_KEY).subject(installation.getClientKey())
				.issueTime(Date.from(issuedAt)).expirationTime(Date.from(issuedAt.plus(JWT_VALIDITY)))
				.claim("qsh", DigestUtils.sha256Hex("POST&/" + ACCESS_TOKEN_PATH + "&")).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
		try {
			jwt.sign(new MACSigner(sharedSecret.getBytes(StandardCharsets.UTF_8)));
		} catch (JOSEException e) {
			throw new ServiceCallException("Could not sign the token request for Bitbucket Cloud installation "
					+ installation.getClientKey(), e);
		}
		return jwt.serialize();
	}

	/**
	 * Returns the HTTPS clone URL of the repository without the user name that Bitbucket puts into it, as the
	 * connectors authenticate with an installation token instead.
	 *
	 * @throws ServiceCallException
	 *             if the response holds no HTTPS clone URL
	 */
	public static String getHttpCloneUrlFromResponse(BitbucketCloudRepository repository)
			throws ServiceCallException {
		String href = repository.getCloneLinks().stream()
				.filter(link -> HTTPS_CLONE_LINK_NAME.equalsIgnoreCase(link.name())).map(
						BitbucketCloudRepository.CloneLink::href).findFirst()
				.orElseThrow(() -> new ServiceCallException(
						"Bitbucket Cloud returned no HTTPS clone URL for repository " + repository));
		try {
			URI uri = new URI(href);
			return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment()).toString();
		} catch (URISyntaxException e) {
			throw new ServiceCallException("Invalid clone URL '" + href + "' of repository " + repository, e);
		}
	}

	/**
	 * Returns the full name of a repository ({@code workspace/repository}) or a workspace name with every path
	 * segment URL-encoded, so that UUIDs in curly braces can be put into request and browser URLs.
	 */
	public static String getUrlSafeFullRepositoryName(String fullName) {
		return Arrays.stream(fullName.split("/", -1))
				.map(segment -> URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"))
				.collect(Collectors.joining("/"));
	}

	/**
	 * Serializes the clone URL of a repository together with the app installation into the account identifier that
	 * a Bitbucket Cloud connector keeps. {@link #deserializeAccountIdentifier(String)} reverses it.
	 */
	public static String serializeAccountIdentifier(String url, BitbucketInstallation installation) {
		return JsonUtils.serializeToJSON(new AccountIdentifier(url, installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret()));
	}

	/**
	 * Returns the clone URL (first) and the app installation (second) from an account identifier made by
	 * {@link #serializeAccountIdentifier(String, BitbucketInstallation)}.
	 *
	 * @throws IllegalArgumentException
	 *             if the identifier was not made by {@link #serializeAccountIdentifier(String, BitbucketInstallation)}
	 */
	public static Pair<String, BitbucketInstallation> deserializeAccountIdentifier(String accountIdentifier) {
		try {
			AccountIdentifier identifier = JsonUtils.deserializeFromJson(accountIdentifier, AccountIdentifier.class);
			return new Pair<>(identifier.url(), new BitbucketInstallation(identifier.installationUsername(),
					identifier.clientKey(), identifier.sharedSecret()));
		} catch (JsonSerializationException e) {
			throw new IllegalArgumentException("Not a Bitbucket Cloud account identifier: " + accountIdentifier, e);
		}
	}

	/** The parts of an account identifier. */
	private record AccountIdentifier(@JsonProperty("url") String url,
			@JsonProperty("installationUsername") String installationUsername,
			@JsonProperty("clientKey") String clientKey, @JsonProperty("sharedSecret") String sharedSecret) {
	}

	/** The answer of the token endpoint; only the token and its lifetime are read. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private record TokenResponse(@JsonProperty("access_token") String accessToken,
			@JsonProperty("expires_in") long expiresInSeconds) {
	}

	/** The token endpoint of Bitbucket Cloud. */
	interface ITokenApi extends IRetrofitApi {

		/** Swaps the JWT in the authorization header for an access token. */
		@FormUrlEncoded
		@POST(ACCESS_TOKEN_PATH)
		TokenResponse requestAccessToken(@Header("Authorization") String authorization,
				@Field("grant_type") String grantType) throws ServiceCallException;
	}
}
