/*
 * Asks a chat model for a fixed version of the code around a finding and splices the answer back
 * into the file text. The prompt generator picks the text range to replace and builds the request.
 * The reply is rejected if it is exactly FAILED or FALSE_POSITIVE, then stripped of surrounding
 * markdown fences. It is then re-indented to the file's style and given the old range's leading
 * and trailing whitespace. A normalized reply equal to the old range counts as no resolution.
 */
package com.melnevo.index.ai.findings;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.resource.TokenElementInfo;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Resolves a finding by asking a large language model to produce fixed code. */
public class AiFindingResolutionEngine {

	/**
	 * Without MULTILINE this matches only at the very start, and since \s includes line breaks it
	 * also swallows leading blank lines.
	 */
	private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("^\\s*");

	/**
	 * An opening fence with an optional language tag, such as ```java, plus its line break.
	 */
	private static final Pattern MARKDOWN_TICK_START_PATTERN = Pattern.compile("^\\s*```[a-zA-Z]*\\n?");

	private static final Pattern MARKDOWN_TICK_END_PATTERN = Pattern.compile("```\\s*$");

	/**
	 * MULTILINE lets $ match before each line break, so trailing spaces and tabs are stripped on
	 * every line.
	 */
	private static final Pattern TRAILING_SPACES_AND_TABS_PATTERN = Pattern.compile("[ \t]+$", Pattern.MULTILINE);

	/**
	 * Matches the whole run of whitespace, line breaks included, that ends the text.
	 */
	private static final Pattern TRAILING_WHITESPACE_PATTERN = Pattern.compile("\\s*$");

	@NonNull
	private final ChatModel chatModel;

	@NonNull
	private final EAiFindingResolutionPromptGenerator promptGenerator;

	public AiFindingResolutionEngine(@NonNull ChatModel chatModel,
									 @NonNull EAiFindingResolutionPromptGenerator promptGenerator) {
		this.chatModel = chatModel;
		this.promptGenerator = promptGenerator;
	}

	/**
	 * Suggests a new version of this file, where the passed finding is resolved, in-place if possible.
	 */
	public String suggestResolution(TrackedFinding finding, TokenElementInfo element, FindingTypeDescription findingDescription)
			throws FindingResolutionException, ServiceCallException, OidcStepUpAuthenticationRequiredException {
		// Besides the request, the generator returns the start and exclusive end offsets of the
		// text the answer will replace.
		EAiFindingResolutionPromptGenerator.PromptGenerationResult promptResult =
				promptGenerator.generateChatRequest(finding, element, findingDescription);
		String newContent = queryLlm(promptResult.chatRequest());

		// Fences are removed first so they cannot affect the indentation guess or the copied
		// whitespace.
		newContent = removeSurroundingMarkdownTicks(newContent);

		String text = element.getText();
		String oldPartialContent =
				text.substring(promptResult.replacedTextRangeStartOffset(), promptResult.replacedTextRangeEndOffset());
		// The target style is guessed from the whole file, not just the replaced range, which
		// gives the heuristic more lines to go on.
		newContent = fixIndentation(text, newContent);
		newContent = copyLeadingWhitespaceFromOldToNew(oldPartialContent, newContent);
		// Trailing spaces are stripped before the final whitespace is copied, so the range ends
		// exactly as the old one did.
		newContent = TRAILING_SPACES_AND_TABS_PATTERN.matcher(newContent).replaceAll("");
		newContent = copyTrailingWhitespaceFromOldToNew(oldPartialContent, newContent);

		// The check runs after all normalization, so whitespace-only changes by the model also
		// count as no resolution.
		if (newContent.equals(oldPartialContent)) {
			throw new FindingResolutionException("The AI model did not find a resolution for this finding.");
		}

		return text.substring(0, promptResult.replacedTextRangeStartOffset()) + newContent +
				text.substring(promptResult.replacedTextRangeEndOffset());
	}

	/**
	 * If the given text uses indentations, guesses for the first indentation depth used and changes the given
	 * new content to use the same style. Supports text where each level is indented with N spaces (with heuristic
	 * to guess N) or text that uses tab character for indentations. Returns the new content unchanged if the
	 * heuristic fails.
	 */
	private static String fixIndentation(String text, String newContent) {
		String targetIndentation = guessIndentation(text);
		String newIndentation = guessIndentation(newContent);

		if (targetIndentation == null || newIndentation == null) {
			return newContent;
		}

		// At each line start this matches the longest run of whole indentation units. For example,
		// with unit "  " and target "\t", a line "      x" holds 3 units and becomes "\t\t\t x".
		// Unindented lines match an empty run and stay unchanged.
		Matcher matcher = Pattern.compile("(?m)^(" + newIndentation + ")*").matcher(newContent);
		StringBuilder builder = new StringBuilder();
		while (matcher.find()) {
			int count = matcher.group().length() / newIndentation.length();
			matcher.appendReplacement(builder, targetIndentation.repeat(count));
		}
		matcher.appendTail(builder);

		return builder.toString();
	}

	/**
	 * Simple heuristic to guess the string used to indicate "one level of indentation" in the given text.
	 */
	private static String guessIndentation(String text) {
		// A single tab anywhere makes tab the unit, even if most lines are indented with spaces.
		if (text.contains("\t")) {
			return "\t";
		}

		Set<Integer> whitespaceLengths = new HashSet<>();
		for (String line : StringUtils.splitLinesAsList(text)) {
			int count = 0;
			// Scanning stops after 9 spaces, and only even counts of 2, 4, 6 or 8 are kept. Deeper
			// or odd indents are ignored.
			while (count < line.length() && count <= 8 && line.charAt(count) == ' ') {
				count++;
			}
			if (count > 0 && count % 2 == 0) {
				whitespaceLengths.add(count);
			}
		}

		if (whitespaceLengths.isEmpty()) {
			return null;
		}

		// The smallest recorded indent counts as one level. For example, lines with 4 and 8 spaces
		// give a four-space unit.
		return " ".repeat(Collections.min(whitespaceLengths));
	}

	private String queryLlm(ChatRequest request)
			throws FindingResolutionException, ServiceCallException, OidcStepUpAuthenticationRequiredException {
		String newContent = chatModel.chat(request).aiMessage().text();
		// The reply is trimmed, so only a reply made up of just the marker word is rejected.
		if ("FAILED".equals(newContent.trim())) {
			throw new FindingResolutionException("The AI model did not find a resolution for this finding.");
		}
		if ("FALSE_POSITIVE".equals(newContent.trim())) {
			throw new FindingResolutionException("The AI model decided that the finding is a false positive.");
		}
		return newContent;
	}

	private static String removeSurroundingMarkdownTicks(String newMethodContent) {
		Matcher matcher = MARKDOWN_TICK_START_PATTERN.matcher(newMethodContent);
		if (!matcher.find()) {
			// if start does not contain ``` prefix, then assume neither one of them is present
			return newMethodContent;
		}
		newMethodContent = matcher.replaceFirst("");
		// The closing fence is removed only when it ends the text and only once the opening fence
		// was found.
		return MARKDOWN_TICK_END_PATTERN.matcher(newMethodContent).replaceFirst("");
	}

	private static String copyLeadingWhitespaceFromOldToNew(String oldMethodContent, String newMethodContent) {
		Matcher matcher = LEADING_WHITESPACE_PATTERN.matcher(oldMethodContent);
		String oldMethodLeadingWhitespace = "";
		if (matcher.find()) {
			oldMethodLeadingWhitespace = matcher.group();
		}
		matcher = LEADING_WHITESPACE_PATTERN.matcher(newMethodContent);
		String newMethodLeadingWhitespace = "";
		if (matcher.find()) {
			newMethodLeadingWhitespace = matcher.group();
		}
		// Each line whose start matches the new first-line indent gets the old one instead. For
		// example, old "\t\t" and new "\t" shift the whole block one tab deeper. If the new text
		// has no leading whitespace, the old whitespace is prefixed to every line.
		return newMethodContent.replaceAll("(?m)^" + newMethodLeadingWhitespace, oldMethodLeadingWhitespace);
	}

	private static String copyTrailingWhitespaceFromOldToNew(String oldMethodContent, String newMethodContent) {
		Matcher matcher = TRAILING_WHITESPACE_PATTERN.matcher(oldMethodContent);
		String oldMethodTrailingWhitespace = "";
		if (matcher.find()) {
			oldMethodTrailingWhitespace = matcher.group();
		}
		// The old trailing whitespace is substituted for the new one, so a range that ended in a
		// line break keeps it.
		return TRAILING_WHITESPACE_PATTERN.matcher(newMethodContent).replaceFirst(oldMethodTrailingWhitespace);
	}
}
