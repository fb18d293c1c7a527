package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit API for sending event webhooks.
 */
public interface IWebhookApi extends IRetrofitApi {

	/**
	 * Sends a webhook.
	 *
	 * @param baseUrl melnevo base url
	 * @param payload the webhook payload
	 */
	@POST(".")
	Void sendWebhook(@Header("X-Melnevo-URL") String baseUrl, @Body WebhookPayload payload) throws ServiceCallException;
}
