package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An event in the life cycle of a ServiceNow export.
 *
 * @param timestamp
 *            the time of the event in milliseconds since the epoch
 * @param type
 *            what happened to the export
 */
public record ServiceNowExportEvent(@JsonProperty("timestamp") long timestamp,
									@JsonProperty("type") EEventType type) {

	/**
	 * The kinds of events of an export.
	 */
	public enum EEventType {

		/** The export was created and its pages were stored. */
		EXPORT,

		/** One page of the export was read by ServiceNow. */
		READ
	}
}
