/*
 * Immutable record of the timestamp and message of the latest upload to one partition, which is
 * serializable and mapped to JSON through its uploadTimestamp and message properties.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Metadata about the latest upload to a partition. */
@IndexValueClass
public record PartitionUploadMetadata(
		@JsonProperty("uploadTimestamp") long uploadTimestamp,
		@JsonProperty("message") String message) implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public PartitionUploadMetadata {
	}
}
