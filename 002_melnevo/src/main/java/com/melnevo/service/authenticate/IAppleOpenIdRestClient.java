/*
 * Adds one JSON POST to the generic OpenID Retrofit client. The call sends client credentials, an
 * access token and a list of wanted claim names to a caller-supplied user-info URL. It gets back
 * the usual user fields plus an optional map of extra claims. The response record implements
 * IAppleOpenIdUserInfo, so callers can handle it as generic user info or read the extras. Jackson
 * annotations on both the components and the accessors fix the snake_case wire names in both
 * directions.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IAppleOpenIdRestClient extends IOpenIdRestClient {

    @POST
    @Headers("Content-Type: application/json")
    AppleUserInfo getUserInfoExtended(
            @Url String userInfoUrl,
            @Body AppleUserInfoExtendedRequest request
    ) throws ServiceCallException;

    /**
     * The extra claims are nullable, so a response without extended_claims yields null here rather
     * than an empty map; callers must check before reading.
     */
    record AppleUserInfo(
            @JsonProperty("email") String email,
            @JsonProperty("given_name") String givenName,
            @JsonProperty("family_name") String familyName,
            @JsonProperty("extended_claims") @Nullable Map<String, Object> extendedClaims
    ) implements IAppleOpenIdUserInfo {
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

        @Override
        @JsonProperty("extended_claims")
        public @Nullable Map<String, Object> extendedClaims() {
            return extendedClaims;
        }
    }

    record AppleUserInfoExtendedRequest(
            @JsonProperty("client_id") String clientId,
            @JsonProperty("client_secret") String clientSecret,
            @JsonProperty("access_token") String accessToken,
            @JsonProperty("extended_claims") List<String> extendedClaims
    ) {
        @JsonCreator
        public AppleUserInfoExtendedRequest {
        }

        @JsonProperty("client_id")
        public String clientId() {
            return clientId;
        }

        @JsonProperty("client_secret")
        public String clientSecret() {
            return clientSecret;
        }

        @JsonProperty("access_token")
        public String accessToken() {
            return accessToken;
        }

        @JsonProperty("extended_claims")
        public List<String> extendedClaims() {
            return extendedClaims;
        }
    }
}
