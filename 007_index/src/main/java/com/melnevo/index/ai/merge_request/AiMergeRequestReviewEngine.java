package com.melnevo.index.ai.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.ILlmEngine;
import com.melnevo.index.ai.merge_request.macro.ExpandedPrompt;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.ai.merge_request.macro.MergeRequestMacroProcessor;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.AiReviewResponseParser;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Core engine for AI-powered merge request review. Expands macros in the given review prompt, constructs an
 * {@link LlmPrompt} with embedded attachments, queries the LLM provider, and parses the structured response.
 */
@NullMarked
public class AiMergeRequestReviewEngine {

	/**
	 * Instructions appended to the user prompt to enforce structured JSON output. The response schema example shows the
	 * expected format with a {@code generalComment} field.
	 */
	private static final String JSON_FORMAT_INSTRUCTION = """
			
			You MUST respond with a JSON object in the following format and nothing else. Do not include any text outside the JSON object.

			{
			  "findings": [
			    {
			      "description": "Description of the issue",
			      "filePath": "path/to/File.java",
			      "startLine": 42,
			      "endLine": 44,
			      "severity": "major"
			    }
			  ],
			  "generalComment": null
			}

			Rules:
			- Every finding MUST reference a specific file and line range from the provided code.
			- Each diff line is annotated with its line number in the format "42: +code" or "42:  code". Line numbers may be padded with leading spaces for alignment (e.g. " 5: +code"). Removed lines ("-") have no line number. Use the annotated line numbers directly for "startLine" and "endLine" -- do not count lines yourself.
			- Line numbers refer to the new version of the file.
			- "severity" must be either "major" or "minor".
			- If there are no issues, return {"findings": [], "generalComment": null}
			- "description" and "generalComment" support Markdown.""";

	private final ILlmEngine llmEngine;
	private final IndexLayer indexLayer;
	private final IProjectId projectId;

	public AiMergeRequestReviewEngine(ILlmEngine llmEngine, IndexLayer indexLayer, IProjectId projectId) {
		this.llmEngine = llmEngine;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/**
	 * Executes an AI merge request review.
	 *
	 * @param mergeRequestIdentifier
	 * 		the merge request identifying the MR and head version
	 * @param promptText
	 * 		the user's review prompt text containing {@code $} macros
	 * @return the parsed AI review response
	 * @throws MergeRequestReviewException
	 * 		if macro expansion, prompt construction, LLM communication, or response parsing fails
	 */
	public AiReviewResponse reviewMergeRequest(MergeRequestIdentifier mergeRequestIdentifier, String promptText)
			throws MergeRequestReviewException, StorageException {

		// The prompt is fully built, including macro expansion, before the LLM is contacted, so
		// expansion failures never cost a model call.
		LlmPrompt prompt = createPrompt(mergeRequestIdentifier, promptText);
		String rawResponse = queryLlm(prompt);
		// Parsing relies on the model having followed JSON_FORMAT_INSTRUCTION, which createPrompt
		// appends to every prompt.
		return AiReviewResponseParser.parse(rawResponse);
	}

	private LlmPrompt createPrompt(MergeRequestIdentifier mergeRequestIdentifier, String promptText)
			throws StorageException, MergeRequestReviewException {
		try {
			MacroExpansionContext context = new MacroExpansionContext(mergeRequestIdentifier, indexLayer, projectId);
			ExpandedPrompt expanded = MergeRequestMacroProcessor.expandMacros(promptText, context);

			// The format instruction goes after the expanded user text so that it is the last
			// thing the model reads; it starts with a blank line to separate it from the user
			// prompt.
			String promptWithFormatInstruction = expanded.promptText() + JSON_FORMAT_INSTRUCTION;

			return new LlmPrompt(promptWithFormatInstruction, expanded.attachments());
		} catch (MacroExpansionException e) {
			throw new MergeRequestReviewException(e.getMessage(), e);
		}
	}

	private String queryLlm(LlmPrompt prompt) throws MergeRequestReviewException {
		try {
			// The second argument is passed as null on every call from this engine.
			return llmEngine.answerPrompt(prompt.getAllText(), null);
		} catch (ServiceCallException e) {
			throw new MergeRequestReviewException("Failed to call AI model: " + e.getMessage(), e);
		}
	}
}
