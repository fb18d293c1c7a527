/*
 * Envelope serialized as eventType plus data. Each of the two factory methods pairs a data record
 * with its matching event constant, so callers never choose the enum value themselves.
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Generic container for a webhook payload. */
public record WebhookPayload<T>(@JsonProperty("eventType") EWebhookEventType eventType,
								@JsonProperty("data") T data) {

	public static WebhookPayload<CommitAnalyzedWebhookPayload> forCommitAnalyzed(CommitAnalyzedWebhookPayload postCommitPayload) {
		return new WebhookPayload<>(EWebhookEventType.COMMIT_ANALYZED, postCommitPayload);
	}

	public static WebhookPayload<XrayBuildsWebhookPayload> forXrayBuilds(XrayBuildsWebhookPayload xrayBuildsPayload) {
		return new WebhookPayload<>(EWebhookEventType.XRAY_BUILDS, xrayBuildsPayload);
	}
}
