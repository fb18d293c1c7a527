package com.melnevo.index.ai.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Enum of prompt generators for AI-based resolution of findings. Uses a base infrastructure which is then customized
 * for more elaborate or simple prompts.
 */
public enum EAiFindingResolutionPromptGenerator {

	/**
	 * Gives the model the language, the finding message, the finding type's full description and
	 * the code, and points to the issue by its line number within the code.
	 */
	LINE_REF_WITH_DESCRIPTION {
		@Override
		public PromptGenerationResult generatePrompt(TrackedFinding finding, TokenElementInfo tokenElement,
				FindingTypeDescription findingDescription) throws FindingResolutionException {
			return extractRelevantCodeAndGeneratePrompt(finding, tokenElement, findingDescription,
					(ELanguage language, String oldMethodContent, int lineInMethod, String findingMessage,
							String findingDescriptionText) -> {
						String promptString = "You are an experienced software developer. We provide you with a piece of code written in " + language.getReadableName() + ", a short message of the issue, and then a longer description of the issue. " + "You will answer with an improved version of the code with the issue removed. If this is not possible or you do not know how to do it, then answer 'FAILED'. " + "Answer only with the resulting code, which should be a full replacement of the provided code, or the single word 'FAILED'. The issue is in line " + lineInMethod + " of the provided code.\n\n" + "Message:\n" + finding.getMessage() + "\n\nDescription:\n" + findingDescription.getDescription() + "\n\nCode:\n" + oldMethodContent;
						return promptString;
					});
		}
	},

	/**
	 * Same as LINE_REF_WITH_DESCRIPTION, but without the finding type's description, which makes
	 * the prompt shorter.
	 */
	LINE_REF_NO_DESCRIPTION {
		@Override
		public PromptGenerationResult generatePrompt(TrackedFinding finding, TokenElementInfo tokenElement,
				FindingTypeDescription findingDescription) throws FindingResolutionException {
			return extractRelevantCodeAndGeneratePrompt(finding, tokenElement, findingDescription,
					(ELanguage language, String oldMethodContent, int lineInMethod, String findingMessage,
							String findingDescriptionText) -> {
						String promptString = "You are an experienced software developer. We provide you with a piece of code written in " + language.getReadableName() + " and a short message of the issue " + "You will answer with an improved version of the code with the issue removed. If this is not possible or you do not know how to do it, then answer 'FAILED'. " + "Answer only with the resulting code, which should be a full replacement of the provided code, or the single word 'FAILED'. The issue is in line " + lineInMethod + " of the provided code.\n\n" + "Message:\n" + finding.getMessage() + "\n\nCode:\n" + oldMethodContent;
						return promptString;
					});
		}
	},

	/**
	 * Marks the issue with an "// ISSUE:" comment inserted into the code itself instead of naming
	 * a line number.
	 */
	INLINE_ISSUE {
		@Override
		public PromptGenerationResult generatePrompt(TrackedFinding finding, TokenElementInfo tokenElement,
				FindingTypeDescription findingDescription) throws FindingResolutionException {
			return extractRelevantCodeAndGeneratePrompt(finding, tokenElement, findingDescription,
					(ELanguage language, String oldMethodContent, int lineInMethod, String findingMessage,
							String findingDescriptionText) -> {
						// The list must allow insertion at an index, since add(int, String) is
						// called on it next.
						List<String> lines = StringUtils.splitLinesAsList(oldMethodContent);
						// Inserting at lineInMethod - 1 places the marker directly above the
						// finding's first line; e.g. lineInMethod 3 puts it at index 2. Line
						// breaks are replaced by spaces so a multi-line message stays inside one
						// line comment. The marker always starts with "//" whatever the language.
						lines.add(lineInMethod - 1, "// ISSUE: " + findingMessage.replaceAll("[\\n\\r]", " "));

						// As everything inside ``` will be interpreted as code, we must not add any explanation text
						// afterwards, just the code in question.
						String codeInCodeBlock = StringUtils.concat(lines, "\n");
						return "You are an experienced software developer. We provide you with a piece of code written in " + language.getReadableName() + ". " + "This code will contain a comment starting with the word \"ISSUE:\", followed by a short "
								+ "message describing the issue. You will answer with an improved version of the code with this special comment and the "
								+ "issue removed. If this is not possible or you do not know how to do it, then answer 'FAILED'. " +
								"Answer only with the resulting code, which should be a full "
								+ "replacement of the provided code, or the single word 'FAILED'. \n\n" + "```" + codeInCodeBlock + "```";
					});
		}
	};

	/**
	 * The default prompt generator.
	 */
	public static final EAiFindingResolutionPromptGenerator DEFAULT = LINE_REF_WITH_DESCRIPTION;

	/**
	 * @param finding            the finding for which a prompt should be generated
	 * @param tokenElement       the token element containing the full file contents
	 * @param findingDescription the description of the finding's type
	 * @return the prompt to be given to the AI to resolve the finding
	 */
	public abstract PromptGenerationResult generatePrompt(TrackedFinding finding, TokenElementInfo tokenElement,
			FindingTypeDescription findingDescription) throws FindingResolutionException;

	/**
	 * Cuts the surrounding method (or outermost entity) out of the file, passes it to the
	 * generator, and returns the prompt along with the file offsets the AI answer must replace.
	 */
	private static PromptGenerationResult extractRelevantCodeAndGeneratePrompt(TrackedFinding finding,
			TokenElementInfo tokenElement, FindingTypeDescription findingDescription,
			IPromptGenerationFunction generationFunction) throws FindingResolutionException {

		// Only text region locations carry the start line and end line needed to find the
		// surrounding code; any other location type is rejected.
		if (finding.getLocation() instanceof TextRegionLocation location) {

			ShallowEntity outerEntity = findSurroundingEntity(tokenElement, location);
			int surroundingFunctionLineOffset = outerEntity.getStartLine();
			int startOffsetIncl = outerEntity.getStartOffset();
			// Moves the start back to the beginning of its line so the leading indentation is
			// included and the reply replaces whole lines. Stops at offset 0 for the first line of
			// the file.
			while (startOffsetIncl > 0 && tokenElement.getText().charAt(startOffsetIncl
					- 1) != '\n') { // Once we reach the first character on a line, we can stop.
				--startOffsetIncl;
			}
			// The entity's end offset is inclusive, while substring and the result record use an
			// exclusive end; e.g. an entity ending at offset 120 gives 121.
			int endOffsetExcl = (outerEntity.getEndOffset()) + 1; // add 1 to end offset as indices are inclusive there

			String oldMethodContent = tokenElement.getText().substring(startOffsetIncl, endOffsetExcl);
			// Converts the finding's absolute start line to a 1-based line within the extracted
			// code; e.g. finding on line 42 in a method starting at line 40 gives line 3.
			String promptString = generationFunction.generate(tokenElement.getLanguage(), oldMethodContent,
					location.getRawStartLine() - surroundingFunctionLineOffset + 1, finding.getMessage(),
					findingDescription.getDescription());
			return new PromptGenerationResult(promptString, startOffsetIncl, endOffsetExcl);
		} else {
			throw new FindingResolutionException(
					"Finding resolution suggestion only works for findings with text region locations!");
		}
	}

	/**
	 * Prefers the nearest enclosing non-lambda method, so a finding inside a lambda is still shown
	 * in its full method. Otherwise it falls back to the outermost parent entity of the finding's
	 * line.
	 */
	private static @NonNull ShallowEntity findSurroundingEntity(TokenElementInfo element,
			TextRegionLocation findingLocation) throws FindingResolutionException {
		Optional<ShallowEntity> lineEntity = ShallowEntityTraversalUtils.findEntityForLine(
				findingLocation.getRawStartLine(), element.getRawShallowEntities());
		if (lineEntity.isEmpty()) {
			throw new FindingResolutionException("Could not determine AST node containing the finding's start line.");
		}

		// Lambdas are skipped because they are also METHOD entities. The search includes the line
		// entity itself.
		Optional<ShallowEntity> methodEntity = ShallowEntityTraversalUtils.findEntityOrParentEntity(lineEntity.get(),
				(entity) -> entity.getType() == EShallowEntityType.METHOD && !"lambda".equals(entity.getSubtype()));

		// With no enclosing method, the last entity of the full parent chain is used. That entity
		// may be null if the chain is empty.
		ShallowEntity outerEntity = methodEntity.orElseGet(
				() -> CollectionUtils.getLast(ShallowEntityTraversalUtils.findMatchingParentEntities(lineEntity.get(),
						(x) -> true)));

		if (outerEntity == null) {
			// This might occur in weird cases due to odd parsing results. We don't want to crash here with an NPE
			// but want to display a sensible error message to the user.
			throw new FindingResolutionException(
					"Could not determine surrounding entity for the finding, as parent traversal failed.");
		}

		// Only the start line was used to locate the entity, so a finding that extends past the
		// entity's end could not be replaced as a whole.
		if (outerEntity.getEndLine() < findingLocation.getRawEndLine()) {
			throw new FindingResolutionException(
					"Could not determine surrounding entity for the finding, as the finding was longer than the entity we found.");
		}
		return outerEntity;
	}

	/**
	 * Prompt generation functions have this interface.
	 */
	@FunctionalInterface
	private interface IPromptGenerationFunction {
		/**
		 * findingRelativeStartLine is 1-based and relative to the first line of oldMethodContent.
		 */
		String generate(ELanguage language, String oldMethodContent, int findingRelativeStartLine, String message,
				String description);
	}

	/**
	 * The result of prompt generation.
	 * 
	 * @param prompt                       the generated prompt
	 * @param replacedTextRangeStartOffset start of the range of the file that the response must replace, inclusive
	 * @param replacedTextRangeEndOffset   end of the range of the file that the response must replace, exclusive
	 */
	public record PromptGenerationResult(String prompt, int replacedTextRangeStartOffset,
			int replacedTextRangeEndOffset) {
	}

}
