/*
 * Retrofit endpoint that PUTs a JSON string as the request body to the client's base URL.
 */
package com.melnevo.index.usage_data;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.Body;
import retrofit2.http.PUT;

interface IUsageDataApi extends IRetrofitApi {

	@PUT(".")
	Void sendJsonData(@Body String jsonData) throws ServiceCallException;
}
