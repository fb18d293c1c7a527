package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The AI review result we show to the user. This is different from the response that comes from the LLM, in that it has
 * IDs for the response and for each finding.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewResponse(
		@JsonProperty("id") String id,
		@JsonProperty("findings") List<AiReviewFinding> findings,
		@JsonProperty("generalComment") @Nullable String generalComment
) implements Serializable {

	/**
	 * Bump this when the record's fields change, since the record is serialized and contained in
	 * backups.
	 */
	private static final long serialVersionUID = 1L;
}
