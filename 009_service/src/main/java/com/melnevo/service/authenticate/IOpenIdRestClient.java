/*
 * Retrofit client for the OpenID Connect flow. The discovery document is fetched relative to the
 * base URL, and the endpoint URLs it lists are then passed as absolute URLs to the token and user
 * info calls. The nested classes are the Jackson targets for the three responses.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** A retrofit interface of a generic REST client for OpenID connect. */
public interface IOpenIdRestClient extends IRetrofitApi {

	/**
	 * The path has no leading slash, so it is resolved against the Retrofit base URL; that base
	 * URL needs a trailing slash, or its last segment is replaced.
	 */
	@GET(".well-known/openid-configuration")
	OpenIdEndpointInfo getConfiguration() throws ServiceCallException;

	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokens(@Url String url, @Field("grant_type") String grantType,
			@Field("redirect_uri") String redirectUri, @Field("client_id") String clientId,
			@Field("client_secret") String clientSecret, @Field("code") String code) throws ServiceCallException;

	/**
	 * Fetches the user info endpoint, which is given as a complete URL.
	 */
	@GET
	UserInfo getUserInfo(@Url String url) throws ServiceCallException;

	/** The response from the token endpoint of OpenID. */
	class TokenResponse {
		@JsonProperty("access_token")
		String accessToken;

		@JsonProperty("id_token")
		String idToken;
	}

	/** The response from the user info endpoint of OpenID. */
	class UserInfo {
		@JsonProperty("email")
		String email;

		@JsonProperty("given_name")
		String givenName;

		@JsonProperty("family_name")
		String familyName;
	}

	/** The endpoint information of the configuration endpoint of OpenID. */
	class OpenIdEndpointInfo {

		/**
		 * Each endpoint field reads both its camelCase name and the snake_case name used in
		 * discovery documents, and is written back as camelCase; a key missing from the JSON
		 * leaves the field null.
		 */
		@JsonProperty(value = "authorizationEndpoint")
		@JsonAlias({"authorization_endpoint"})
		private final @Nullable String authorizationEndpoint;

		@JsonProperty(value = "tokenEndpoint")
		@JsonAlias({"token_endpoint"})
		@VisibleForTesting
		final @Nullable String tokenEndpoint;

		@JsonProperty(value = "endSessionEndpoint")
		@JsonAlias({"end_session_endpoint"})
		private final @Nullable String endSessionEndpoint;

		@JsonProperty(value = "userInfoEndpoint")
		@JsonAlias({"userinfo_endpoint"})
		private final @Nullable String userInfoEndpoint;

		@JsonCreator
		@VisibleForTesting
		OpenIdEndpointInfo(
				@JsonProperty(value = "authorizationEndpoint") @JsonAlias("authorization_endpoint") @Nullable String authorizationEndpoint,
				@JsonProperty(value = "tokenEndpoint") @JsonAlias({"token_endpoint"}) @Nullable String tokenEndpoint,
				@JsonProperty(value = "endSessionEndpoint") @JsonAlias({"end_session_endpoint"}) @Nullable String endSessionEndpoint,
				@JsonProperty(value = "userInfoEndpoint") @JsonAlias({"userinfo_endpoint"}) @Nullable String userInfoEndpoint) {
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.endSessionEndpoint = endSessionEndpoint;
			this.userInfoEndpoint = userInfoEndpoint;
		}
	}
}
