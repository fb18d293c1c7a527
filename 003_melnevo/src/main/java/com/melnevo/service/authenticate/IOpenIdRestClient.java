package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Interface for interacting with and parsing information from OpenID endpoints.
 */
public interface IOpenIdRestClient extends IRetrofitApi {

	/**
	 * Represents the set of all necessary JSON Fields from the openid
	 * well-known endpoint
	 */
	class OpenIdEndpointInfo {

		/**
		 * Each field carries a bare JsonProperty plus a JsonAlias, so Jackson accepts both the
		 * camelCase field name and the snake_case key from the discovery document.
		 */
		@JsonProperty
		@JsonAlias("authorization_endpoint")
		final @Nullable String authorizationEndpoint;

		@JsonProperty
		@JsonAlias("token_endpoint")
		final @Nullable String tokenEndpoint;

		/**
		 * This field and userInfoEndpoint are private while the others are package visible, so
		 * code in this file reads only the package-visible endpoints directly.
		 */
		@JsonProperty
		@JsonAlias("end_session_endpoint")
		private final @Nullable String endSessionEndpoint;

		@JsonProperty
		@JsonAlias("userinfo_endpoint")
		private final @Nullable String userInfoEndpoint;

		/**
		 * No alias is needed here because the discovery key is already "issuer".
		 */
		@JsonProperty
		final @Nullable String issuer;

		/**
		 * A null value means the provider did not list any methods, and supportsPublicClients
		 * treats that as no support for "none".
		 */
		@JsonProperty
		@JsonAlias("token_endpoint_auth_methods_supported")
		final @Nullable List<String> tokenEndpointAuthMethodsSupported;

		/**
		 * jwks_uri is the key set location from the discovery document, used for checking token
		 * signatures.
		 */
		@JsonProperty
		@JsonAlias("jwks_uri")
		final @Nullable String

				jwksUri;

		/**
		 * Constructor for library deserialization
		 */
		@JsonCreator
		@VisibleForTesting
		/* package */ OpenIdEndpointInfo(@JsonProperty @Nullable String issuer,
									@JsonProperty
									@JsonAlias("authorization_endpoint") @Nullable String authorizationEndpoint,
									@JsonProperty
									@JsonAlias("token_endpoint") @Nullable String tokenEndpoint,
									@JsonProperty
									@JsonAlias("end_session_endpoint") @Nullable String endSessionEndpoint,
									@JsonProperty
									@JsonAlias("userinfo_endpoint") @Nullable String userInfoEndpoint,
									@JsonProperty
									@JsonAlias("token_endpoint_auth_methods_supported") @Nullable List<String> tokenEndpointAuthMethodsSupported,
									@JsonProperty
									@JsonAlias("jwks_uri") @Nullable String jwksUri) {
			// Every value may be null because providers omit optional discovery keys, so callers
			// must check each endpoint before using it as a request URL.
			this.issuer = issuer;
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.endSessionEndpoint = endSessionEndpoint;
			this.userInfoEndpoint = userInfoEndpoint;
			this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
			this.jwksUri = jwksUri;

		}

		/**
		 * Checks whether the I.d.P. supports "none" as a method for client
		 * authentication, meaning that the client may omit the `client_secret`
		 * if set
		 * 
		 */
		boolean supportsPublicClients() {
			// Matching is exact and case sensitive, so "None" or a padded value does not count,
			// and a missing list gives false rather than an exception.
			return tokenEndpointAuthMethodsSupported != null && tokenEndpointAuthMethodsSupported.contains("none");
		}

	}

	/**
	 * Represents the ID and Access Token we get back from the server after
	 * exchanging the authorization code. It contains the base64 encoded JWT with
	 * the userdata.
	 */
	record TokenResponse(@JsonProperty("access_token") String accessToken, @JsonProperty("id_token") String idToken,
						 @JsonProperty("refresh_token") @Nullable String refreshToken) {
	}

	/**
	 * Represents the OpenID Connect response to a refresh token request.
	 * Unlike {@link TokenResponse}, the ID token and refresh token are optional.
	 * If an ID token is returned, it should be validated. If it is returned, there might be a new refresh token as well,
	 * which should be stored.
	 * If this is omitted, the old one is still valid.
	 */
	record RefreshTokenResponse(@JsonProperty("access_token") String accessToken,
								@JsonProperty("id_token") @Nullable String idToken,
								@JsonProperty("refresh_token") @Nullable String refreshToken) {
	}

	/**
	 * Represents the set of all necessary JSON Fields from the openid user info
	 * endpoint
	 */
	record UserInfo(@JsonProperty @Override String email, @JsonProperty("given_name") @Override String givenName,
					@JsonProperty("family_name") @Override String familyName) implements IOpenIdUserInfo {

	}

	/**
	 * Gets information from the OpenID configuration endpoint.
	 *
	 */
	@GET(".well-known/openid-configuration")
	OpenIdEndpointInfo getConfiguration() throws ServiceCallException;

	/**
	 * Uses the provided authorization code to validate and obtain the access and
	 * ID token.
	 *
	 * @throws ServiceCallException If the token exchange fails.
	 */
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokens(@Url String tokenEndpoint,
										  @Field("grant_type") String grantType,
										  @Field("redirect_uri") String redirectUri,
										  @Field("client_id") String clientId,
										  @Field("client_secret") String clientSecret,
										  @Field("code") String code) throws ServiceCallException;


	/**
	 * Uses the provided authorization code to validate and obtain the access and
	 * ID token from an I.d.P. that does not support the "confidential" client type.
	 * Therefore does not send a client secret.
	 *
	 * @throws ServiceCallException If the token exchange fails.
	 */
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokensPublicClient(@Url String tokenEndpoint,
													  @Field("grant_type") String grantType,
													  @Field("redirect_uri") String redirectUri,
													  @Field("client_id") String clientId,
													  @Field("code") String code) throws ServiceCallException;

	/**
	 * The server returns a response containing the access token back to the client.
	 *
	 * @return A TokenResponse containing the access token for API access.
	 * @throws ServiceCallException If the request fails or the response is invalid.
	 */
	@FormUrlEncoded
	@POST
	TokenResponse requestClientCredentialsToken(@Url String tokenEndpoint,
												@Field("grant_type") String grantType,
												@Field("client_id") String clientId,
												@Field("client_secret") String clientSecret) throws ServiceCallException;

	/**
	 * Unlike the other token calls this one returns RefreshTokenResponse, whose id_token and
	 * refresh_token may be null. A null refresh token means the stored one stays in use. The grant
	 * type is passed in by the caller rather than fixed here.
	 */
	@POST
	@FormUrlEncoded
	RefreshTokenResponse refreshAccessToken(@Url String tokenEndpoint,
											@Field("grant_type") String grantType,
											@Field("client_id") String clientId,
											@Field("client_secret") String clientSecret,
											@Field("refresh_token") String refreshToken) throws ServiceCallException;

	/**
	 * Returns the user info provided by the OpenID provider based on the access
	 * token.
	 * @throws ServiceCallException If the call to the user info endpoint fails.
	 */
	@GET
	UserInfo getUserInfo(@Url String userInfoEndpoint) throws ServiceCallException;
}
