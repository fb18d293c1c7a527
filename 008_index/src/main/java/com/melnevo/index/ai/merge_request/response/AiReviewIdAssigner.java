package com.melnevo.index.ai.merge_request.response;

import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.NullMarked;

/**
 * Turns the {@link LlmAiReviewResponse} that we get back from the LLM, which has no IDs, into a {@link AiReviewResponse} that
 * has IDs.
 */
@NullMarked
public final class AiReviewIdAssigner {

	/** Assigns a random ID to the response and a content-based ID to each of its findings. */
	public static AiReviewResponse assignIds(LlmAiReviewResponse llmResponse) {
		List<LlmAiReviewFinding> llmFindings = llmResponse.findings();
		List<AiReviewFinding> findingsWithIds = new ArrayList<>(llmFindings.size());
		for (int i = 0; i < llmFindings.size(); i++) {
			findingsWithIds.add(assignFindingId(llmFindings.get(i), i));
		}
		// The response ID is random, so parsing the same LLM output twice yields different
		// response IDs but the same finding IDs.
		return new AiReviewResponse(
				UUID.randomUUID().toString(),
				findingsWithIds,
				llmResponse.generalComment()
		);
	}

	private static AiReviewFinding assignFindingId(LlmAiReviewFinding finding, int listIndex) {
		// The list index is part of the hashed content, so two findings with identical path, lines
		// and description still get different IDs, but reordering changes them.
		String content = listIndex + ":" + finding.filePath() + ":" + finding.startLine() + ":" + finding.endLine() + ":"
				+ finding.description();
		// Long.toHexString prints the hash as unsigned hex without leading zeros, so IDs vary in
		// length up to 16 characters.
		String id = Long.toHexString(XXHashUtils.xxhash64(content));
		return new AiReviewFinding(
				id,
				finding.description(),
				finding.filePath(),
				finding.startLine(),
				finding.endLine(),
				finding.severity()
		);
	}
}
