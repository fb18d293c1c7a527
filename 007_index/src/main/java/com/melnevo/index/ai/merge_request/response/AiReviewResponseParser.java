package com.melnevo.index.ai.merge_request.response;

import com.melnevo.index.ai.merge_request.MergeRequestReviewException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/** Parses structured aiReview response model {@link AiReviewResponse} from LLM response strings */
@NullMarked
public class AiReviewResponseParser {
	/**
	 * Matches the first fenced block, optionally tagged json in any case; the lazy body stops at
	 * the first closing brace followed by a fence, so a nested object ending just before the fence
	 * is still captured whole.
	 */
	private static final Pattern MARKDOWN_CODE_FENCE_PATTERN = Pattern.compile("```(?i:json)?\\s*(\\{.*?})\\s*```", Pattern.DOTALL);

	/**
	 * Parses the structured review response produced by the AI tool.
	 *
	 * @param llmResponse the response to be parsed into a {@link AiReviewResponse}
	 * @throws MergeRequestReviewException if the JSON is missing or invalid.
	 */
	public static AiReviewResponse parse(String llmResponse) throws MergeRequestReviewException {
		try {
			return JsonUtils.deserializeFromJson(extractJson(llmResponse), AiReviewResponse.class);
		} catch (JsonSerializationException exception) {
			throw new MergeRequestReviewException(
					"Failed to parse AI review response as structured JSON: " + exception.getMessage(), exception);
		}
	}

	/**
	 * A fenced block wins over any bare braces, so prose braces before the fence are ignored.
	 */
	private static String extractJson(String llmResponse) throws MergeRequestReviewException {
		Matcher fenceMatcher = MARKDOWN_CODE_FENCE_PATTERN.matcher(llmResponse);
		if (fenceMatcher.find()) {
			return fenceMatcher.group(1);
		}
		return extractFirstJsonObject(llmResponse);
	}

	/**
	 * Spans from the first opening to the last closing brace; text with several objects yields one
	 * invalid span and fails during deserialization instead.
	 */
	private static String extractFirstJsonObject(String text) throws MergeRequestReviewException {
		int start = text.indexOf('{');
		int end = text.lastIndexOf('}');
		if (start == -1 || end == -1 || end < start) {
			throw new MergeRequestReviewException(
					"AI review response does not contain a JSON object. Response: " + StringUtils.truncate(text, 500));
		}
		return text.substring(start, end + 1);
	}
}
