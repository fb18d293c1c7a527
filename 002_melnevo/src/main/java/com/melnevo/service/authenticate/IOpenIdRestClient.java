/*
 * Retrofit API for an OpenID Connect provider: discovery, token exchanges and user info.
 * getConfiguration reads the discovery document relative to the base URL. The endpoint URLs it
 * returns are then passed as @Url to the token and user-info calls, so discovery has to come
 * first. The token calls post form fields for the authorization-code grant (with or without a
 * secret), the client-credentials grant and the refresh grant. The nested types are Jackson-mapped
 * DTOs, and OpenIdEndpointInfo reads both camelCase and snake_case keys.
 */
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

public interface IOpenIdRestClient extends IRetrofitApi {

	/**
	 * The path is relative, so Retrofit resolves it against the base URL: a base ending in /realm/
	 * yields /realm/.well-known/openid-configuration.
	 */
	@GET(".well-known/openid-configuration")
	OpenIdEndpointInfo getConfiguration() throws ServiceCallException;

	/**
	 * grantType is supplied by the caller rather than fixed here; for this code exchange the
	 * OpenID value is authorization_code, and redirectUri must match the one used in the
	 * authorization request.
	 */
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokens(
			@Url String tokenEndpoint,
			@Field("grant_type") String grantType,
			@Field("redirect_uri") String redirectUri,
			@Field("client_id") String clientId,
			@Field("client_secret") String clientSecret,
			@Field("code") String code
	) throws ServiceCallException;

	/// Exchange the authorization code for tokens without sending a client_secret.
	/// Used when the OpenID provider is configured as a public client.
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokensPublicClient(
			@Url String tokenEndpoint,
			@Field("grant_type") String grantType,
			@Field("redirect_uri") String redirectUri,
			@Field("client_id") String clientId,
			@Field("code") String code
	) throws ServiceCallException;

	/**
	 * Service-level grant with no user involved, so only credentials are sent, with no code or
	 * redirect.
	 */
	@FormUrlEncoded
	@POST
	TokenResponse requestClientCredentialsToken(
			@Url String tokenEndpoint,
			@Field("grant_type") String grantType,
			@Field("client_id") String clientId,
			@Field("client_secret") String clientSecret
	) throws ServiceCallException;

	/**
	 * Unlike TokenResponse, the id token and the new refresh token are nullable here, so callers
	 * must cope with either one being absent from a refresh reply.
	 */
	@FormUrlEncoded
	@POST
	RefreshTokenResponse refreshAccessToken(
			@Url String tokenEndpoint,
			@Field("grant_type") String grantType,
			@Field("client_id") String clientId,
			@Field("client_secret") String clientSecret,
			@Field("refresh_token") String refreshToken
	) throws ServiceCallException;

	/**
	 * Only the URL is a parameter, so any bearer access token has to be attached outside this
	 * method.
	 */
	@GET
	UserInfo getUserInfo(
			@Url String userInfoUrl
	) throws ServiceCallException;

	/**
	 * Every field is nullable because a discovery document may leave any of these keys out.
	 */
	class OpenIdEndpointInfo {
		@JsonProperty("authorizationEndpoint")
		@JsonAlias("authorization_endpoint")
		final @Nullable String authorizationEndpoint;
		@JsonProperty("tokenEndpoint")
		@JsonAlias("token_endpoint")
		final @Nullable String tokenEndpoint;
		@JsonProperty("endSessionEndpoint")
		@JsonAlias("end_session_endpoint")
		private final @Nullable String endSessionEndpoint;
		@JsonProperty("userInfoEndpoint")
		@JsonAlias("userinfo_endpoint")
		private final @Nullable String userInfoEndpoint;

		@JsonProperty("issuer")
		final @Nullable String issuer;

		@JsonProperty("tokenEndpointAuthMethodsSupported")
		@JsonAlias("token_endpoint_auth_methods_supported")
		final @Nullable List<String> tokenEndpointAuthMethodsSupported;

		@JsonProperty("jwksUri")
		@JsonAlias("jwks_uri")
		final @Nullable String jwksUri;

		/**
		 * Jackson binds through this constructor because the fields are final. Each parameter
		 * repeats the name and alias of its field so that both spellings work during construction.
		 */
		@JsonCreator
		@VisibleForTesting
		OpenIdEndpointInfo(
				@JsonProperty("issuer") @Nullable String issuer,
				@JsonProperty("authorizationEndpoint") @JsonAlias("authorization_endpoint") @Nullable String authorizationEndpoint,
				@JsonProperty("tokenEndpoint") @JsonAlias("token_endpoint") @Nullable String tokenEndpoint,
				@JsonProperty("endSessionEndpoint") @JsonAlias("end_session_endpoint") @Nullable String endSessionEndpoint,
				@JsonProperty("userInfoEndpoint") @JsonAlias("userinfo_endpoint") @Nullable String userInfoEndpoint,
				@JsonProperty("tokenEndpointAuthMethodsSupported") @JsonAlias("token_endpoint_auth_methods_supported") @Nullable List<String> tokenEndpointAuthMethodsSupported,
				@JsonProperty("jwksUri") @JsonAlias("jwks_uri") @Nullable String jwksUri
		) {
			this.issuer = issuer;
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.endSessionEndpoint = endSessionEndpoint;
			this.userInfoEndpoint = userInfoEndpoint;
			this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
			this.jwksUri = jwksUri;
		}

		/**
		 * The value none in the supported auth methods means the token endpoint accepts
		 * unauthenticated clients. For example, [client_secret_basic, none] gives true,
		 * [client_secret_post] gives false, and a missing list gives false.
		 */
		boolean supportsPublicClients() {
			return tokenEndpointAuthMethodsSupported != null && tokenEndpointAuthMethodsSupported.contains("none");
		}
	}

	/**
	 * The code exchange may not return a refresh token, so that component is nullable while the
	 * access and id tokens are not.
	 */
	record TokenResponse(@JsonProperty("access_token") String accessToken, @JsonProperty("id_token") String idToken,
			@JsonProperty("refresh_token") @Nullable String refreshToken) {
		@JsonProperty("access_token")
		public String accessToken() {
			return accessToken;
		}

		@JsonProperty("id_token")
		public String idToken() {
			return idToken;
		}

		@JsonProperty("refresh_token")
		public @Nullable String refreshToken() {
			return refreshToken;
		}
	}

	record RefreshTokenResponse(@JsonProperty("access_token") String accessToken,
			@JsonProperty("id_token") @Nullable String idToken,
			@JsonProperty("refresh_token") @Nullable String refreshToken) {
		@JsonProperty("access_token")
		public String accessToken() {
			return accessToken;
		}

		@JsonProperty("id_token")
		public @Nullable String idToken() {
			return idToken;
		}

		@JsonProperty("refresh_token")
		public @Nullable String refreshToken() {
			return refreshToken;
		}
	}

	record UserInfo(@JsonProperty("email") String email, @JsonProperty("given_name") String givenName,
			@JsonProperty("family_name") String familyName) implements IOpenIdUserInfo {
		@Override
		@JsonProperty("email")
		public String email() {
			return email;
		}

		@Override
		@JsonProperty("given_name")
		public String givenName() {
			return givenName;
		}

		@Override
		@JsonProperty("family_name")
		public String familyName() {
			return familyName;
		}
	}
}
