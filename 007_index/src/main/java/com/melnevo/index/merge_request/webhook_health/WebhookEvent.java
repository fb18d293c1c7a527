package com.melnevo.index.merge_request.webhook_health;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Contains information about webhook events received by Melnevo.
 *
 * @param uuid           Melnevo-generated-identifier for this webhook event, i.e., independent from any meaning
 *                        generated due to the payload.
 * @param action         The "type" or "action" of this event as specified within the payload.
 * @param type           Structured identifier of the event type that actually triggers the webhook.
 * @param receivedAt     When we receive this webhook event, c.f. {@link Instant#toEpochMilli()}.
 * @param repositoryPath Path to the repository as present in the payload, may be {@code null}.
 * @param payload        JSON payload of the webhook event.
 * @param status         Flag for whether the webhook is compliant with our requirements. For example, we expect a repository field.
 * @param parsingError   Optional error message for why the webhook event could not be parsed.
 */
@IndexValueClass
public record WebhookEvent(
		@JsonProperty("uuid")
		String uuid,
		@JsonProperty("action")
		String action,
		@JsonProperty("type")
		ECcpWebhookEventType type,
		@JsonProperty("receivedAt")
		long receivedAt,
		@JsonProperty("repositoryPath")
		@Nullable
		String repositoryPath,
		@JsonProperty("payload")
		@Language("JSON")
		String payload,
		@JsonProperty("status")
		EWebhookStatus status,
		@JsonProperty("parsingError")
		@Nullable
		String parsingError) implements Serializable {

	/**
	 * Formats a timestamp, e.g. 2023-01-01 12:00:00.000
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	/**
	 * Contains the status of the webhook event.
	 */
	@IndexValueClass
	public enum EWebhookStatus {
		/** Webhook event is well-formed. */
		OK,
		/** Webhook event is missing relevant information that should be present. */
		FAILED
	}

	/**
	 * Default constructor for well-formed webhook events.
	 */
	public WebhookEvent(
			String uuid,
			String action,
			ECcpWebhookEventType type,
			long receivedAt,
			@Nullable String repositoryPath,
			@Language("JSON") String payload) {
		// The status is always OK and there is no parsing error.
		this(uuid, action, type, receivedAt, repositoryPath, payload, EWebhookStatus.OK, null);
	}

	/**
	 * Extended constructor for failed webhook events. Records the parsing error.
	 */
	public WebhookEvent(String uuid, String action, ECcpWebhookEventType type, long receivedAt,
						@Nullable String repositoryPath, @Language("JSON") String payload, String parsingError) {
		// The status is always FAILED, whatever the contents of parsingError.
		this(uuid, action, type, receivedAt, repositoryPath, payload, EWebhookStatus.FAILED, parsingError);
	}

	/**
	 * Prints a summary of this webhook event
	 */
	public String printSummary() {
		StringBuilder builder = new StringBuilder();
		// Rendered in the JVM's default time zone, so the same event prints differently on
		// differently configured hosts.
		String timestamp = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(receivedAt));
		builder.append(String.format("[%s] UUID: %s\n", timestamp, uuid));
		builder.append(String.format("  Event Action: %s\n", action));
		builder.append(String.format("  Event Type: %s\n", type));
		builder.append(String.format("  Status: %s\n", status));
		if (repositoryPath != null) {
			builder.append(String.format("  Repository: %s\n", repositoryPath));
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Prints more detailed report with payload of this webhook event.
	 */
	public String printDetails() {
		StringBuilder builder = new StringBuilder();

		builder.append("Webhook Event Details\n");
		builder.append("=".repeat(80)).append("\n\n");
		builder.append(String.format("UUID: %s\n", uuid));
		builder.append(String.format("Received At: %s\n", TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(receivedAt))));
		builder.append(String.format("Event Action: %s\n", action));
		builder.append(String.format("Event Type: %s\n", type));
		builder.append(String.format("Status: %s\n", status));
		if (repositoryPath != null) {
			builder.append(String.format("Repository: %s\n", repositoryPath));
		}
		// An OK event built with the default constructor has no parsing error, so this line is
		// omitted for it.
		if (parsingError() != null) {
			builder.append(String.format("Parsing Error: %s\n", parsingError));
		}
		builder.append("\n").append("Payload:\n");
		builder.append("-".repeat(80)).append("\n");

		try {
			// A payload that is not valid JSON is appended verbatim instead of failing the report.
			builder.append(JsonUtils.prettyPrintJSON(payload)).append("\n");
		} catch (JsonSerializationException e) {
			builder.append(payload).append("\n");
		}

		builder.append("\n");
		return builder.toString();
	}
}
