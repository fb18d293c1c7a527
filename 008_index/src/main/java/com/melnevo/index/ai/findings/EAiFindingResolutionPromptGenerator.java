/*
 * Builds chat requests that ask a model to rewrite the code around a finding, with each constant
 * supplying its own prompt wording. The public generateChatRequest accepts only text-region
 * locations. It picks the enclosing type or method, or the whole text if none covers the finding,
 * and passes that code and the relative finding line to the constant's abstract overload. It also
 * returns the character range the answer replaces. Each request holds two user messages: the
 * instructions, then the code ending with a newline.
 */
package com.melnevo.index.ai.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.resource.TokenElementInfo;

import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.ChatRequest;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Enumerates various known prompts that are used to ask an LLM to resolve a finding. */
public enum EAiFindingResolutionPromptGenerator {
	/**
	 * States the finding's line number together with both its short message and its longer
	 * description.
	 */
	LINE_REF_WITH_DESCRIPTION {

		@Override
		protected ChatRequest generateChatRequest(ELanguage language, String code, int lineNumber, String findingMessage,
												  String findingDescription) {
			return toChatRequest(
					"""
							Following you find a piece of code written in %s, a short message of the issue, \
							and then a longer description of the issue. Answer with an improved version of the code \
							with the issue removed. If this is not possible or you do not know how to do it, \
							then answer 'FAILED'. If you think this is a false positive, then answer 'FALSE_POSITIVE'. \
							Answer only with the resulting code, which should be a full replacement of the provided code, \
							or the single word 'FAILED' or 'FALSE_POSITIVE'. \
							The issue is in line %d of the provided code.

							Message:
							%s

							Description:
							%s

							Code:
							""".formatted(language.getReadableName(), lineNumber, findingMessage, findingDescription),
					StringUtils.ensureEndsWith(code, "\n")
			);
		}
	},
	/**
	 * Same instructions without the description, so the findingDescription argument is ignored
	 * here.
	 */
	LINE_REF_NO_DESCRIPTION {
		@Override
		protected ChatRequest generateChatRequest(ELanguage language, String code, int lineNumber, String findingMessage,
												  String findingDescription) {
			return toChatRequest(
					"""
							Following you find a piece of code written in %s and a short message of the issue. \
							Answer with an improved version of the code with the issue removed. \
							If this is not possible or you do not know how to do it, \
							then answer 'FAILED'. If you think this is a false positive, then answer 'FALSE_POSITIVE'. \
							Answer only with the resulting code, which should be a full replacement of the provided code, \
							or the single word 'FAILED' or 'FALSE_POSITIVE'. \
							The issue is in line %d of the provided code.

							Message:
							%s

							Code:
							""".formatted(language.getReadableName(), lineNumber, findingMessage),
					StringUtils.ensureEndsWith(code, "\n")
			);
		}
	},
	INLINE_ISSUE {
		// Used to flatten the finding message so the inserted marker comment stays on a single
		// line.
		private static final Pattern NEW_LINE = Pattern.compile("[\\n\\r]");

		@Override
		protected ChatRequest generateChatRequest(ELanguage language, String code, int lineNumber, String findingMessage,
												  String findingDescription) {
			List<String> codeLines = StringUtils.splitLinesAsList(code);
			codeLines.add(lineNumber - 1, "// ISSUE: " + StringUtils.replaceAll(findingMessage, NEW_LINE, " "));
			String patchedCode = StringUtils.concat(codeLines, "\n");
			return toChatRequest(
					"""
							Following you find a piece of code written in %s. This code contains a comment starting with the word "ISSUE:", \
							followed by a short message describing the issue. \
							Answer with an improved version of the code with the issue removed. \
							If this is not possible or you do not know how to do it, \
							then answer 'FAILED'. If you think this is a false positive, then answer 'FALSE_POSITIVE'. \
							Answer only with the resulting code, which should be a full replacement of the provided code, \
							or the single word 'FAILED' or 'FALSE_POSITIVE'.
							""".formatted(language.getReadableName()),
					StringUtils.ensureEndsWith(patchedCode, "\n")
			);
		}
	};

	/**
	 * The variant a caller uses when it picks none explicitly.
	 */
	public static final EAiFindingResolutionPromptGenerator DEFAULT = LINE_REF_WITH_DESCRIPTION;

	/**
	 * The offsets index into the element's text, start inclusive and end exclusive, as the engine
	 * uses them with substring.
	 */
	public record PromptGenerationResult(ChatRequest chatRequest, int replacedTextRangeStartOffset,
										 int replacedTextRangeEndOffset) {
	}

	public PromptGenerationResult generateChatRequest(TrackedFinding finding, TokenElementInfo tokenElement,
													  FindingTypeDescription findingDescription)
			throws FindingResolutionException {
		// Any other location type is rejected, because the code range and line number are derived
		// from a text region.
		if (finding.getLocation() instanceof TextRegionLocation location) {
			Optional<ShallowEntity> surroundingEntity = findSurroundingEntity(tokenElement, location);
			if (surroundingEntity.isEmpty()) {
				ChatRequest chatRequest =
						generateChatRequest(tokenElement.getLanguage(), tokenElement.getText(), location.getRawStartLine(),
								finding.getMessage(), findingDescription.getDescription());
				// Fallback that sends the whole text and replaces all of it, with the raw start
				// line passed unchanged.
				return new PromptGenerationResult(chatRequest, 0, tokenElement.getText().length());
			} else {
				ShallowEntity outerEntity = surroundingEntity.get();
				int lineOffset = outerEntity.getStartLine();
				int startOffset = outerEntity.getStartOffset();
				// Moves the start back to the beginning of its line, so the range includes the
				// entity's indentation that the engine later copies onto the answer.
				while (startOffset > 0 && tokenElement.getText().charAt(startOffset - 1) != '\n') {
					startOffset -= 1;
				}

				// The +1 makes the exclusive substring end include the character at the entity's
				// end offset.
				int endOffset = outerEntity.getEndOffset() + 1;
				String oldMethodContent = tokenElement.getText().substring(startOffset, endOffset);
				ChatRequest chatRequest =
						generateChatRequest(tokenElement.getLanguage(), oldMethodContent, location.getRawStartLine() - lineOffset + 1,
								finding.getMessage(), findingDescription.getDescription());
				return new PromptGenerationResult(chatRequest, startOffset, endOffset);
			}
		} else {
			throw new FindingResolutionException(
					"Finding resolution suggestion only works for findings with text region locations!");
		}
	}

	/**
	 * Creates a chat request that instructs a large language model to resolve the given finding, specified by
	 * the given code and the line number (starting with 1). Necessary information about the finding (message,
	 * description) are included inside the LLM instruction.
	 */
	protected abstract ChatRequest generateChatRequest(ELanguage language, String code, int lineNumber,
													   String findingMessage, String findingDescription);

	/**
	 * Finds the innermost type or (non-lambda) method entity containing the finding's start line, falling back to
	 * the outermost parent entity of that line. Returns empty if the found entity does not reach the finding's end
	 * line.
	 */
	private static @NonNull Optional<ShallowEntity> findSurroundingEntity(TokenElementInfo element, TextRegionLocation location)
			throws FindingResolutionException {
		Optional<ShallowEntity> lineEntity =
				ShallowEntityTraversalUtils.findEntityForLine(location.getRawStartLine(), element.getRawShallowEntities());
		// No entity at the finding's line aborts the request rather than falling back to the whole
		// text.
		if (lineEntity.isEmpty()) {
			throw new FindingResolutionException("Could not determine AST node containing the finding's start line.");
		}

		Optional<ShallowEntity> methodEntity =
				ShallowEntityTraversalUtils.findEntityOrParentEntity(lineEntity.get(), EAiFindingResolutionPromptGenerator::isMeaningfulEntity);
		ShallowEntity outerEntity =
				methodEntity.orElseGet(() -> CollectionUtils.getLast(ShallowEntityTraversalUtils.findMatchingParentEntities(
						lineEntity.get(), x -> true)));

		// Empty if no entity was found, or if the entity ends before the finding does, so the
		// caller sends the whole text instead.
		if (outerEntity == null || outerEntity.getEndLine() < location.getRawEndLine()) {
			return Optional.empty();
		} else {
			return Optional.of(outerEntity);
		}
	}

	private static boolean isMeaningfulEntity(ShallowEntity entity) {
		// Since && binds tighter than ||, this accepts any TYPE entity and any METHOD whose
		// subtype is not "lambda".
		return entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.METHOD
				&& !"lambda".equals(entity.getSubtype());
	}

	private static ChatRequest toChatRequest(String prompt, String code) {
		// Instructions and code travel as two separate user messages, so the code is not embedded
		// in the prompt text.
		return ChatRequest.builder().
				messages(UserMessage.from(prompt),
						UserMessage.from(code)).build();
	}
}
