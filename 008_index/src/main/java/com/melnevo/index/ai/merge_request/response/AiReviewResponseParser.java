package com.melnevo.index.ai.merge_request.response;

import com.melnevo.index.ai.merge_request.MergeRequestReviewException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class AiReviewResponseParser {

	/** Matches {@code ```json ... ```} or {@code ``` ... ```} blocks, capturing the JSON body. */
	private static final Pattern MARKDOWN_CODE_FENCE_PATTERN = Pattern.compile("```(?i:json)?\\s*(\\{.*?})\\s*```",
			Pattern.DOTALL);

	/**
	 * Parses the given LLM response into a {@link LlmAiReviewResponse}.
	 *
	 * @throws MergeRequestReviewException if the response does not contain a well-formed review JSON.
	 */
	public static LlmAiReviewResponse parse(String llmResponse) throws MergeRequestReviewException {
		try {
			return JsonUtils.deserializeFromJson(extractJson(llmResponse), LlmAiReviewResponse.class);
		} catch (JsonSerializationException e) {
			throw new MergeRequestReviewException(
					"Failed to parse AI review response as structured JSON: " + e.getMessage(), e
			);
		}
	}

	private static String extractJson(String llmResponse) throws MergeRequestReviewException {
		Matcher fenceMatcher = MARKDOWN_CODE_FENCE_PATTERN.matcher(llmResponse);
		// A fenced block takes priority; any prose or braces around it are ignored.
		if (fenceMatcher.find()) {
			return fenceMatcher.group(1);
		} else {
			return extractFirstJsonObject(llmResponse);
		}
	}

	/** Extracts the substring spanning from the first '{' to the last '}' in the given text. */
	private static String extractFirstJsonObject(String text) throws MergeRequestReviewException {
		int start = text.indexOf('{');
		int end = text.lastIndexOf('}');
		// Covers text with no braces or with a closing brace only before the first opening one;
		// the response is truncated to 500 characters in the message to keep it short.
		if (start == -1 || end == -1 || end < start) {
			throw new MergeRequestReviewException(
					"AI review response does not contain a JSON object. Response: " + StringUtils.truncate(text, 500));
		}
		// Everything between the outer braces is returned as is, so stray text between two objects
		// makes deserialization fail.
		return text.substring(start, end + 1);
	}
}
