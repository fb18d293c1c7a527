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

/**
 * Interface for calling the get user info endpoint with request body which
 * differs from Apple Json Response.
 */
public interface IAppleOpenIdRestClient extends IOpenIdRestClient {

    /**
     * Apple requires a POST request with a JSON body to get the extended user
     * info from the endpoint retrieved from IOpenIdRestClient.getConfiguration
     */
    @POST
    @Headers("Content-Type: application/json")
    AppleUserInfo getUserInfoExtended(@Url String userInfoEndpoint,
                                      @Body AppleUserInfoExtendedRequest request) throws ServiceCallException;

    /**
     * Represents the set of all necessary JSON Fields from the openid user info
     * endpoint, including the extended claims
     */
    record AppleUserInfo(@JsonProperty @Override String email,
                         @JsonProperty("given_name") @Override String givenName,
                         @JsonProperty("family_name") @Override String familyName,
                         @JsonProperty("extended_claims") @Nullable @Override Map<String, Object> extendedClaims)
            implements IAppleOpenIdUserInfo {
    }

    /**
     * Structure for request body used to fetch user info.
     *
     * @param clientId       OAuth client id of this TS/CI instance.
     * @param clientSecret   Client secret key for OAuth client.
     * @param accessToken    Encrypted access token.
     * @param extendedClaims List of extended claims to request.
     */
    record AppleUserInfoExtendedRequest(
            @JsonProperty("client_id") String clientId,
            @JsonProperty("client_secret") String clientSecret,
            @JsonProperty("access_token") String accessToken,
            @JsonProperty("extended_claims") List<String> extendedClaims) {
        /**
         * Jackson binds the JSON keys to the record components through this canonical constructor,
         * so the snake_case names in the component annotations are both the serialized names and
         * the names accepted on input.
         */
        @JsonCreator
        public AppleUserInfoExtendedRequest {
        }
    }

}
