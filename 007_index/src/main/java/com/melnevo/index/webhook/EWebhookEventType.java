/*
 * Lists the webhook event kinds, each serialized by its string name, e.g. COMMIT_ANALYZED becomes
 * "commit-analyzed".
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EWebhookEventType {
	COMMIT_ANALYZED("commit-analyzed"),
	XRAY_BUILDS("xray-builds-updated");

	private final String eventTypeName;

	EWebhookEventType(String eventTypeName) {
		this.eventTypeName = eventTypeName;
	}

	@JsonValue
	public String getEventTypeName() {
		return eventTypeName;
	}
}
