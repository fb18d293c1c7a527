package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Stored form of an issue of an issue tracker at storage version 123.
 */
public class V123MelnevoIssue implements Serializable {

	/** Stored form of the ID of an issue: the issue tracker connector and the issue's IDs. */
	public static final class V123MelnevoIssueId implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The internal ID of the issue. */
		private String internalId;

		/** The ID of the connector the issue comes from. */
		private String connectorId;

		/** The ID of the issue in the issue tracker. */
		private String externalId;

		@Override
		public String toString() {
			return connectorId + "|" + internalId + "|" + externalId;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof V123MelnevoIssueId other && Objects.equals(internalId, other.internalId)
					&& Objects.equals(connectorId, other.connectorId) && Objects.equals(externalId, other.externalId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(internalId, connectorId, externalId);
		}
	}

	private static final long serialVersionUID = 1L;

	/** The ID of the issue. */
	private V123MelnevoIssueId id;

	/** The title of the issue. */
	private String subject;

	/** The assignee of the issue. */
	private String assignee;

	/** The author of the issue. */
	private String author;

	/** The description of the issue. */
	private String description;

	/** Creation timestamp. */
	private long created;

	/** Timestamp of the last update. */
	private long updated;

	/** The status of the issue. */
	private String status;

	/** Whether the issue is closed. */
	private boolean closed;

	/** The URL of the issue. */
	private String url;

	/** The names of the additional fields, aligned with {@link #additionalFieldValues}. */
	private List<String> additionalFieldNames;

	/** The values of the additional fields. */
	private List<String> additionalFieldValues;

	/** The ID of the parent issue, <code>null</code> if there is none. */
	private V123MelnevoIssueId parentId;

	@Override
	public String toString() {
		return id + ": " + subject;
	}
}
