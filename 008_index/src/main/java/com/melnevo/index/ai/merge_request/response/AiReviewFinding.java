package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * A finding as returned to the user. Compared to {@link LlmAiReviewFinding}, the {@code id} field is added.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewFinding(
		@JsonProperty("id") String id,
		@JsonProperty("description") String description,
		@JsonProperty("filePath") String filePath,
		@JsonProperty("startLine") int startLine,
		@JsonProperty("endLine") int endLine,
		@JsonProperty("severity") EAiReviewFindingSeverity severity
) implements Serializable {

	/**
	 * Bump this when the record's fields change, since the record is serialized and contained in
	 * backups.
	 */
	private static final long serialVersionUID = 1L;
}
