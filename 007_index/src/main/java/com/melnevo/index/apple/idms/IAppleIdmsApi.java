package com.melnevo.index.apple.idms;

import com.melnevo.core.authenticate.apple.EAppleEnvironment;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.model.AppleA3Token;
import com.melnevo.index.apple.idms.model.AppleA3TokenRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Minimal Retrofit API definition of the Apple IdMS API.
 */
public interface IAppleIdmsApi extends IRetrofitApi {

	/**
	 * The token endpoint is called without authentication, because this call is what obtains the
	 * credential.
	 */
	static IAppleIdmsApi create(EAppleEnvironment environment) {
		// The relative path in generateA3Token is resolved against this environment-specific base
		// URL.
		return Retrofit.builder(environment.getIdmsBaseUrl())
			.withNoAuthentication()
			.create(IAppleIdmsApi.class);
	}

	/**
	 * Generates an A3 token for use in the Apple IdMS API.
	 */
	@POST("auth/apptoapp/token/generate")
	Call<AppleA3Token> generateA3Token(@Body AppleA3TokenRequest tokenRequest);
}
