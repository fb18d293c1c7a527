/*
 * Immutable record for one coverage partition: its name and last update timestamp, serialized as
 * JSON field "lastUpload".
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

public record TestCoveragePartitionInfo(@JsonProperty("name") String name,
										@JsonProperty("lastUpload") long lastUpdate) {
}
