/*
 * Record of an archive path and a message that is stored as JSON bytes. serialize and deserialize
 * mirror each other through JsonUtils and StringUtils, so bytes written by one can be read back by
 * the other, with the JsonProperty names fixing the JSON keys.
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public record ExternalAnalysisSessionMetadata(@JsonProperty("archivePath") String archivePath,
											   @JsonProperty("message") String message) {

	public byte[] serialize() throws IOException {
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(this));
	}

	/**
	 * Failures come from JsonUtils as JsonSerializationException, for example when the bytes are
	 * not valid JSON for this record.
	 */
	public static ExternalAnalysisSessionMetadata deserialize(byte[] bytes) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(StringUtils.bytesToString(bytes), ExternalAnalysisSessionMetadata.class);
	}

}
