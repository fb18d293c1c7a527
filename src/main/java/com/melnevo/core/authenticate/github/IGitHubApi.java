package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.Url;

/**
 * Retrofit declarations for the GitHub REST calls that the GitHub Java client cannot send itself (it has no PATCH
 * support). The caller passes all headers, including the authorization.
 */
public interface IGitHubApi extends IRetrofitApi {

	/** Sends the given data as JSON with a PATCH request to the given URL. */
	@PATCH
	Void patchDataToUrl(@Url String url, @HeaderMap Map<String, String> headers, @Body Object data)
			throws ServiceCallException;
}
