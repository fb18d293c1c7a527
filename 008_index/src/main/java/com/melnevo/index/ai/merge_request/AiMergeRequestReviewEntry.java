package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * An AI-generated merge request review stored along with the prompt template used to generate it.
 *
 * @param engineName the model used to generate the review
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiMergeRequestReviewEntry(AiReviewResponse response, String promptTemplate, String expandedPrompt,
										long timestamp, String sourceHead, String engineName) implements Serializable {

	/**
	 * Entries are serialized into a backed-up index, so changing the record components affects
	 * reading stored data.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
