package com.melnevo.core.authenticate.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.dto.App;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationToken;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex.AccessToken;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import okhttp3.Request;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Client for the endpoints of a GitHub App. The app authenticates with a JSON Web Token signed with its private key
 * (created anew for every request, as such tokens may be valid for at most ten minutes). Installation tokens are
 * obtained with it and cached in the {@link AccessTokenIndex} until shortly before they expire.
 */
public class GitHubAppClient {

	/** Page size for paginated requests (the maximum GitHub allows). */
	private static final int PAGE_SIZE = 100;

	/** How long a JWT of the app is valid (GitHub allows at most ten minutes). */
	private static final Duration JWT_VALIDITY = Duration.ofMinutes(9);

	/** How far the issue time of a JWT is set back to allow for clock drift between the machines. */
	private static final Duration JWT_CLOCK_DRIFT = Duration.ofSeconds(60);

	/** Installation tokens that expire within this duration are replaced by new ones. */
	private static final Duration MINIMUM_INSTALLATION_TOKEN_VALIDITY = Duration.ofMinutes(5);

	/** Name of the HTTP authorization header. */
	private static final String AUTHORIZATION_HEADER = "Authorization";

	/** The app this client works for. */
	private final GitHubApplicationDescription applicationDescription;

	/** Cache of the installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** The Retrofit proxy for the app endpoints. */
	private final IGitHubAppApi gitHubAppApi;

	/**
	 * Constructor.
	 *
	 * @param applicationDescription the app (id, private key, server)
	 * @param accessTokenIndex       cache of the installation tokens
	 * @param interactionLogger      all communication with the server is logged to it
	 */
	public GitHubAppClient(GitHubApplicationDescription applicationDescription, AccessTokenIndex accessTokenIndex,
			Logger interactionLogger) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
		this.gitHubAppApi = Retrofit.builder(applicationDescription.getApiServer()).withNoAuthentication()
				.withInteractionLogger(interactionLogger).withInterceptors(chain -> {
					Request request = chain.request();
					// Requests for an installation carry the installation token instead of the JWT.
					if (request.header(AUTHORIZATION_HEADER) != null) {
						return chain.proceed(request);
					}
					return chain.proceed(request.newBuilder()
							.header(AUTHORIZATION_HEADER, Retrofit.BEARER_AUTHENTICATION_PREFIX + " " + createJwt())
							.build());
				}).create(IGitHubAppApi.class);
	}

	/** Creates a JWT for the app: issued by the app ID, signed with RS256 and the private key of the app. */
	private String createJwt() throws IOException {
		Instant now = Instant.now();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(applicationDescription.appId)
				.issueTime(Date.from(now.minus(JWT_CLOCK_DRIFT))).expirationTime(Date.from(now.plus(JWT_VALIDITY)))
				.build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
		try {
			jwt.sign(new RSASSASigner(JWK.parseFromPEMEncodedObjects(applicationDescription.privateKey).toRSAKey()));
		} catch (JOSEException e) {
			throw new IOException("Could not sign the JWT of GitHub app " + applicationDescription.appId
					+ " with its private key: " + e.getMessage(), e);
		}
		return jwt.serialize();
	}

	/** Returns the app (GET /app), e.g. to check that the app ID and private key are valid. */
	public App getApp() throws ServiceCallException {
		return gitHubAppApi.getApp();
	}

	/** Returns all installations of the app (GET /app/installations). */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubAppApi.getInstallations(PAGE_SIZE), gitHubAppApi::getInstallationsFromNextPage);
	}

	/**
	 * Returns a valid token for the given installation: the cached one if it is valid for some more minutes, else a
	 * new one (POST /app/installations/{installation_id}/access_tokens).
	 */
	public String getOrCreateInstallationToken(long installationId) throws ServiceCallException, StorageException {
		String tokenName = "github-app-installation:" + applicationDescription.getApiServer() + ":"
				+ applicationDescription.appId + ":" + installationId;
		return accessTokenIndex.getOrCreateToken(tokenName, MINIMUM_INSTALLATION_TOKEN_VALIDITY, () -> {
			InstallationToken token = gitHubAppApi.createInstallationToken(installationId);
			return new AccessToken(token.getToken(), token.getExpiresAt());
		});
	}

	/** Returns all repositories the given installation can access (GET /installation/repositories). */
	public List<GitHubRepository> getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {
		String authorization = Retrofit.BEARER_AUTHENTICATION_PREFIX + " "
				+ getOrCreateInstallationToken(installationId);
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubAppApi.getInstallationRepositories(authorization, PAGE_SIZE),
				url -> gitHubAppApi.getInstallationRepositoriesFromNextPage(authorization, url),
				IGitHubAppApi.RepositoriesPage::repositories);
	}

	/** Returns the ID of the app. */
	public String getApplicationId() {
		return applicationDescription.appId;
	}

	/** Returns the URL of the GitHub server of the app. */
	public String getApplicationDescriptionServerUrl() {
		return applicationDescription.serverUrl;
	}
}
