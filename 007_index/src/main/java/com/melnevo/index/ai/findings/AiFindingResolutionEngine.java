package com.melnevo.index.ai.findings;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.ai.IAiObservabilityMonitor;
import com.melnevo.index.ai.ILlmEngine;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates AI-based resolution suggestions for findings.
 */
public class AiFindingResolutionEngine {

	private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("^\\s*");

	private static final Pattern MARKDOWN_TICK_START_PATTERN = Pattern.compile("^\\s*```[a-zA-Z]*\\n?");

	/**
	 * The LLM engine to use for AI-based resolution suggestions.
	 */
	private final @NonNull ILlmEngine llmEngine;

	/**
	 * The prompt generator used for AI-based resolution suggestions.
	 */
	private final @NonNull EAiFindingResolutionPromptGenerator promptGenerator;

	/**
	 * Allows to observe aspects of the AI-based generation step, e.g., the prompt that was generated, the result
	 * of the LLM call, or the overall time it took to generate a resolution. Can be null, if no observations should be
	 * recorded.
	 */
	private final @Nullable IAiObservabilityMonitor observabilityMonitor;

	public AiFindingResolutionEngine(@NonNull ILlmEngine llmEngine,
			@NonNull EAiFindingResolutionPromptGenerator promptGenerator,
			@Nullable IAiObservabilityMonitor observabilityMonitor) {
		this.llmEngine = llmEngine;
		this.promptGenerator = promptGenerator;
		this.observabilityMonitor = observabilityMonitor;
	}

	/**
	 * Tries to find a resolution to the given finding using the configured LLM. Returns the full text of the element
	 * with the replaced part substituted by the AI's answer. Throws if no resolution could be found.
	 */
	public String suggestResolution(TrackedFinding finding, TokenElementInfo element,
			FindingTypeDescription findingDescription) throws FindingResolutionException {
		long startTime = System.nanoTime();
		EAiFindingResolutionPromptGenerator.PromptGenerationResult promptResult = promptGenerator.generatePrompt(
				finding, element, findingDescription);
		String prompt = promptResult.prompt();
		reportStep("input-prompt", prompt);
		reportTime("prompt-generation", startTime);

		String newContent = queryLlm(prompt);
		newContent = removeSurroundingMarkdownTicks(newContent);

		String originalContent = element.getText();
		// The offsets come from the prompt generator and must lie within the element text, with
		// start no greater than end. Otherwise substring throws.
		String oldPartialContent = originalContent.substring(promptResult.replacedTextRangeStartOffset(),
				promptResult.replacedTextRangeEndOffset());
		// Indentation is adapted using the whole element text as the reference, and the leading
		// whitespace is then copied from the replaced slice. The order matters because the second
		// step matches the prefix produced by the first.
		newContent = fixIndentation(originalContent, newContent);
		newContent = copyLeadingWhitespaceFromOldToNew(oldPartialContent, newContent);
		// Removes only one trailing whitespace character, for example the final newline.
		newContent = newContent.replaceAll("\\s$", "");

		reportTime("overall-resolution", startTime);
		// An answer identical to the original slice counts as no resolution.
		if (newContent.equals(oldPartialContent)) {
			throw new FindingResolutionException("The AI model did not find a resolution for this finding.");
		}

		return originalContent.substring(0, promptResult.replacedTextRangeStartOffset()) + newContent
				+ originalContent.substring(promptResult.replacedTextRangeEndOffset());
	}

	private String fixIndentation(String text, String newContent) {
		String targetIndentation = guessIndentation(text);
		String newIndentation = guessIndentation(newContent);
		if (targetIndentation == null || newIndentation == null) {
			return newContent;
		}
		// Every run of the answer's indent unit at the start of a line is replaced with the same
		// number of target units. For example, with a unit of two spaces and a target of a tab,
		// six spaces become three tabs. The unit goes into the pattern unescaped, and that only
		// works because it is a tab or spaces.
		Matcher matcher = Pattern.compile("(?m)^(" + newIndentation + ")*").matcher(newContent);
		var builder = new StringBuilder();
		while (matcher.find()) {
			int count = matcher.group().length() / newIndentation.length();
			matcher.appendReplacement(builder, targetIndentation.repeat(count));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	/**
	 * Returns a tab if one occurs anywhere in the text. Otherwise it returns the smallest even,
	 * nonzero run of leading spaces, counting at most 9 columns. It returns null when no such run
	 * exists, and that disables the reindenting.
	 */
	private String guessIndentation(String text) {
		if (text.contains("\t")) {
			return "\t";
		}

		Set<Integer> whitespaceLengths = new HashSet<>();
		for (String line : StringUtils.splitLinesAsList(text)) {
			int count = 0;
			// we only check the first few columns
			while (count < line.length() && count <= 8 && line.charAt(count) == ' ') {
				++count;
			}
			if (count > 0 && count % 2 == 0) {
				whitespaceLengths.add(count);
			}
		}
		if (whitespaceLengths.isEmpty()) {
			return null;
		}
		return " ".repeat(Collections.min(whitespaceLengths));
	}

	/**
	 * Invokes the underlying LLM (=large language model) with the given prompt. Returns the new content of the
	 * result method from the AI. Throws if the LLM call fails.
	 */
	private String queryLlm(String prompt) throws FindingResolutionException {
		long startTime = System.nanoTime();
		String newContent;
		try {
			newContent = llmEngine.answerPrompt(prompt, observabilityMonitor);
		} catch (ServiceCallException e) {
			throw new FindingResolutionException("Failed to call AI model: " + e.getMessage(), e);
		}

		reportTime("llm-answer", startTime);
		reportStep("llm-result", newContent);

		// The exact answer "FAILED" is treated as the model declining to resolve the finding.
		if ("FAILED".equals(newContent)) {
			throw new FindingResolutionException("The AI model did not find a resolution for this finding.");
		}
		return newContent;
	}

	private void reportTime(String stepName, long nanoStartTime) {
		if (observabilityMonitor != null) {
			long nanos = System.nanoTime() - nanoStartTime;
			// Converts nanoseconds to seconds. For example, 1,500,000,000 ns is 1.5 s.
			double seconds = nanos / 1000. / 1000. / 1000.;
			observabilityMonitor.reportMetric(stepName + "-seconds", seconds);
		}
	}

	private void reportStep(String stepName, String content) {
		if (observabilityMonitor != null) {
			observabilityMonitor.reportIntermediateStep(stepName, content);
		}
	}

	/**
	 * LLMs often return the answer surrounded in "```"
	 */
	private static String removeSurroundingMarkdownTicks(String newMethodContent) {
		Matcher matcher = MARKDOWN_TICK_START_PATTERN.matcher(newMethodContent);
		if (matcher.find()) {
			// The trailing fence is removed only when an opening fence was found. A language tag
			// such as "```java" is removed together with the opening fence.
			newMethodContent = matcher.replaceFirst("").replaceFirst("```\\s*$", "");
		}
		return newMethodContent;
	}

	/**
	 * Replaces the leading whitespace of the new method at the start of each line with the leading whitespace found
	 * in the old method.
	 */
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
		// The new leading whitespace is inserted into the pattern as a literal regex prefix. If it
		// is empty, the old prefix is added to the start of every line.
		return newMethodContent.replaceAll("(?m)^" + newMethodLeadingWhitespace, oldMethodLeadingWhitespace);
	}
}
