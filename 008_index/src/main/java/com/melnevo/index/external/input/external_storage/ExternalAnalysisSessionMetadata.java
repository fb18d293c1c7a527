/*
 * Holds the archive path and message of an upload session and round-trips them through JSON bytes.
 * serialize turns the record into JSON and then into bytes with StringUtils, and deserialize
 * undoes both steps in reverse order.
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Metadata of an external analysis session, serialized as JSON.
 */
public record ExternalAnalysisSessionMetadata(@JsonProperty("archivePath") String archivePath,
											  @JsonProperty("message") String message) {

	public byte[] serialize() throws IOException {
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(this));
	}

	public static ExternalAnalysisSessionMetadata deserialize(byte[] bytes) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes),
				ExternalAnalysisSessionMetadata.class);
	}
}
