package com.melnevo.index.merge_request.webhook_health;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enum for webhook event types for all code collaboration platform connectors.
 */
@IndexValueClass
public enum ECcpWebhookEventType {
	/**
	 * Stored as an index value, so renaming or removing constants breaks deserialization of events
	 * already persisted.
	 */
	PUSH_EVENT, MERGE_REQUEST_EVENT, UNSUPPORTED_EVENT
}
