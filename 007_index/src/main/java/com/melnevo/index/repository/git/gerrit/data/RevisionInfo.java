/*
 * Holds one revision of a Gerrit change: its number and its created and updated timestamps as raw
 * strings, filled by Jackson. The timestamps are parsed on demand with ChangeInfo's shared
 * formatter and read as UTC. ChangeInfo.getCurrentRevisionInfo picks the newest revision by
 * creation instant, while compareTo orders by number.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** Describes a Gerrit revision. */
public class RevisionInfo implements Comparable<RevisionInfo> {
	private static final String NUMBER_PROPERTY = "_number";
	private static final String CREATED_PROPERTY = "created";
	private static final String UPDATED_PROPERTY = "updated";

	@JsonProperty(NUMBER_PROPERTY)
	private final long number;

	@JsonProperty(CREATED_PROPERTY)
	private final String created;

	@JsonProperty(UPDATED_PROPERTY)
	private final String updated;

	@JsonCreator
	public RevisionInfo(@JsonProperty(NUMBER_PROPERTY) long number,
			@JsonProperty(CREATED_PROPERTY) String created,
			@JsonProperty(UPDATED_PROPERTY) String updated) {
		this.number = number;
		this.created = created;
		this.updated = updated;
	}

	/**
	 * Orders by number alone, so revision 2 sorts after revision 1 whatever their timestamps.
	 */
	@Override
	public int compareTo(RevisionInfo other) {
		return Long.compare(this.getNumber(), other.getNumber());
	}

	/** Use Gerrit timestamp formatter to get an Instant of the RevisionInfo's created value. */
	public Instant getCreationInstant(){
		// Parses on every call, throwing DateTimeParseException if created does not match the
		// formatter's pattern.
		return LocalDateTime.parse(created, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	/** Use Gerrit timestamp formatter to get an Instant of the RevisionInfo's updated value. */
	public Instant getUpdateInstant(){
		return LocalDateTime.parse(updated, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
	}

	@Override
	public String toString() {
		// Updated is not printed, so two revisions differing only in update time print the same.
		return "RevisionInfo{" +
				"number=" + number +
				", created=" + '\'' + created + '\'' +
				'}';
	}

	public long getNumber() { return number; }
	public String getCreated() { return created; }
	public String getUpdated() { return updated; }

}
