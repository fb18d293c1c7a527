/*
 * An immutable record of a process's host, pid and start time, with a stop time that is null until
 * withStoppedAt sets it.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains information about a running process.
 */
@IndexValueClass
public record ProcessInformation(
		
		@JsonProperty("hostname")
		String hostname,

		@JsonProperty("pid")
		String pid,

		@JsonProperty("startedAtTimestamp")
		long startedAtTimestamp,

		@JsonSetter(nulls = Nulls.SET)
		@JsonProperty("stoppedAtTimestamp")
		@Nullable
		Long stoppedAtTimestamp
) implements Serializable {

	@JsonCreator
	public ProcessInformation {
	}

	/**
	 * Returns a copy in which only the stop time changes. The primitive argument is boxed into the
	 * nullable field.
	 */
	public ProcessInformation withStoppedAt(long stoppedAtTimestamp) {
		return new ProcessInformation(hostname, pid, startedAtTimestamp, stoppedAtTimestamp);
	}

}
