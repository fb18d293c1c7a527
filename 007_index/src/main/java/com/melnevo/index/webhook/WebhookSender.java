package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.rest.client.Retrofit;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends webhooks to the webhook URL configured via environment variables. */
public class WebhookSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebhookSender.class);
	/**
	 * Read once at class load; later environment changes are ignored unless tests call setWebhook.
	 */
	private static String webhookUrl = System.getenv("MELNEVO_WEBHOOK_URL");
	private static String bearerToken = System.getenv("MELNEVO_WEBHOOK_BEARER_TOKEN");


	/**
	 * Sends a webhook notification. Skips sending if the webhook URL or bearer token is not configured. The actual
	 * webhook sending is delegated to the {@link IWebhookApi}.
	 *
	 * @param serverOptionIndex the server option index used to retrieve the Melnevo base URL.
	 * @param payload           the webhook payload to send.
	 */
	public static void sendWebhook(ServerOptionIndex serverOptionIndex, WebhookPayload<?> payload) throws ServiceCallException {
		// An unset or empty URL means webhooks are disabled; this is logged only at debug level.
		if (StringUtils.isEmpty(webhookUrl)) {
			LOGGER.debug("Webhook URL not configured (environment variable MELNEVO_WEBHOOK_URL). Skipping webhook.");
			return;
		}
		// Without a token nothing is sent, so the payload is never posted unauthenticated.
		if (StringUtils.isEmpty(bearerToken)) {
			LOGGER.warn("Webhook URL is configured but bearer token is missing (environment variable MELNEVO_WEBHOOK_BEARER_TOKEN). Skipping webhook for security reasons.");
			return;
		}

		// A new client is built on every call, so updated values from setWebhook take effect
		// immediately.
		IWebhookApi api = Retrofit.builder(webhookUrl).withBearerAuthentication(bearerToken).create(IWebhookApi.class);
		String baseUrl = getBaseUrl(serverOptionIndex);
		// The base URL may be null if it could not be read; the request is still sent.
		api.sendWebhook(baseUrl, payload);
		LOGGER.info("Successfully sent {} webhook.", payload.eventType().getEventTypeName());
	}


	/**
	 * Retrieves the Melnevo base URL.
	 *
	 * @param serverOptionIndex the server option index used to retrieve the Melnevo base URL.
	 * @return the Melnevo base URL or null.
	 */
	private static String getBaseUrl(ServerOptionIndex serverOptionIndex) {
		try {
			return BaseUrlOption.getBaseUrl(serverOptionIndex);
		} catch (StorageException e) {
			LOGGER.error("Failed to retrieve Melnevo base URL for webhook.", e);
			// Returning null lets the webhook proceed without the Melnevo URL instead of
			// failing.
			return null;
		}
	}

	/**
	 * Allows tests to set their own webhook URL and bearer token.
	 *
	 * @param webhookUrl - the new webhook URL.
	 * @param bearerToken - the new bearer token.
	 */
	@TestOnly
	public static void setWebhook(String webhookUrl, String bearerToken) {
		WebhookSender.webhookUrl = webhookUrl;
		WebhookSender.bearerToken = bearerToken;
	}

}
