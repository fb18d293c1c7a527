/*
 * Runs one AI review of a merge request and stores the result. The prompt template is first
 * expanded against the merge request, which also yields the source head revision and commit. A
 * LangChain4j service is then built with three parts: the system message is the expanded prompt
 * text plus fixed tool and JSON instructions, the user message is the joined attachments, and the
 * tools read files and dependencies at that source commit. The model's text is parsed as JSON,
 * given IDs and saved in the project's review index, where a failed save is only logged. Model,
 * parsing and tool failures reach the caller as MergeRequestReviewException.
 */
package com.melnevo.index.ai.merge_request;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.ai.merge_request.macro.ExpandedPrompt;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.ai.merge_request.macro.MergeRequestMacroProcessor;
import com.melnevo.index.ai.merge_request.response.AiReviewIdAssigner;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.AiReviewResponseParser;
import com.melnevo.index.ai.merge_request.response.LlmAiReviewResponse;
import com.melnevo.index.ai.tool.DependencyLookupTool;
import com.melnevo.index.ai.tool.FileSearchTool;

import dev.langchain4j.exception.ToolExecutionException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;
import dev.langchain4j.service.tool.ToolErrorContext;
import dev.langchain4j.service.tool.ToolErrorHandlerResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Orchestrates AI-powered code reviews for merge requests. Expands macros, resolves project files via tools, calls the
 * LLM, parses the response, assigns IDs, and persists the review.
 */
@NullMarked
public class AiMergeRequestReviewEngine {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of tool calling round trips allowed during a review. */
	private static final int MAX_TOOL_CALLING_ROUND_TRIPS = 50;

	/**
	 * Starts with two newlines, so joining it directly after the expanded prompt text leaves a
	 * blank line between them. The limit of 45 round trips it states to the model is below the cap
	 * of 50 set on the service builder.
	 */
	private static final String TOOL_USAGE_INSTRUCTION = """


			The full source code of the project at the merge request's source commit is available through the \
			provided search tools (glob, grep, read). When the diff alone is not enough to judge a change -- for \
			example a called method, type, or constant is not shown -- use the tools to inspect the surrounding code \
			before drawing a conclusion. To understand how a changed file relates to the rest of the project, prefer \
			the dependency lookup tools (which return Melnevo's precomputed outgoing and incoming dependencies) \
			over grepping for import statements. Verify a suspected issue against the actual code rather than \
			speculating, and do not report a finding you could have refuted by reading the relevant file. Only \
			explore when it affects your judgment; do not browse gratuitously. Never use more than 45 tool calling \
			round trips (absolute limit).""";

	/**
	 * Starts with a newline, so it begins on a fresh line when joined after the tool instructions;
	 * the response parser reads the JSON shape described here.
	 */
	private static final String JSON_FORMAT_INSTRUCTION = """

			You MUST respond with a JSON object in the following format and nothing else. Do not include any text \
			outside the JSON object.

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
			- Each diff line is annotated with its line number in the format "42: +code" or "42:  code". Line \
			numbers may be padded with leading spaces for alignment (e.g. " 5: +code"). Removed lines ("-") have no \
			line number. Use the annotated line numbers directly for "startLine" and "endLine" -- do not count \
			lines yourself.
			- Line numbers refer to the new version of the file.
			- "severity" must be either "major" or "minor".
			- If there are no issues, return {"findings": [], "generalComment": null}
			- "description" and "generalComment" support Markdown.""";

	private final IAiModelProvider aiModelProvider;
	private final IndexLayer indexLayer;
	private final IProjectId projectId;
	/**
	 * Passed to the model provider on every review to select the chat model.
	 */
	private final ChatModelParameters parameters;

	public AiMergeRequestReviewEngine(IAiModelProvider aiModelProvider, IndexLayer indexLayer, IProjectId projectId,
			ChatModelParameters parameters) {
		this.aiModelProvider = aiModelProvider;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.parameters = parameters;
	}

	/**
	 * Runs AI review for the given merge request. Expands macros in the prompt, resolves projects, calls the LLM,
	 * parses the response, assigns IDs, and persists the review.
	 *
	 * @return the persisted review entry
	 */
	public AiMergeRequestReviewEntry reviewMergeRequest(MergeRequestIdentifier mergeRequestIdentifier, String promptText,
			String username)
			throws MergeRequestReviewException, StorageException, OidcStepUpAuthenticationRequiredException {
		// Runs outside the try below, so its MergeRequestReviewException and StorageException
		// reach the caller unwrapped.
		ExpansionResult expanded = expandPrompt(mergeRequestIdentifier, promptText);

		try {
			ChatModel chatModel = aiModelProvider.getChatModel(parameters).orElseThrow(
					() -> new MergeRequestReviewException("Failed to obtain AI chat model."));

			// A StorageException from opening the project storage system is not caught below and
			// propagates as is.
			Result<String> result = runReview(chatModel, expanded);

			LlmAiReviewResponse llmResponse = AiReviewResponseParser.parse(result.content());
			String expandedPromptText = buildExpandedPromptText(expanded.expandedPrompt());
			// The model name comes from the final chat response of the tool-calling exchange and
			// is stored as the entry's engine name; the unexpanded template is kept alongside the
			// expanded text.
			return persistReview(mergeRequestIdentifier, promptText, expandedPromptText, expanded.sourceHead(),
					username, AiReviewIdAssigner.assignIds(llmResponse), result.finalResponse().modelName());
		} catch (AiModelResolutionException | RuntimeException e) {
			// Any unchecked exception from model lookup, the model call or parsing is wrapped
			// here, including one raised from a tool error handler.
			throw new MergeRequestReviewException("Failed to call AI model: " + e.getMessage(), e);
		}
	}

	private Result<String> runReview(ChatModel chatModel, ExpansionResult expanded) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Both tools are bound to the source head commit resolved during macro expansion, so the
		// model inspects the project as of the merge request's source head.
		FileSearchTool fileSearchTool = FileSearchTool.forCommit(projectStorageSystem, expanded.sourceHeadCommit());
		DependencyLookupTool dependencyLookupTool = DependencyLookupTool.forCommit(projectStorageSystem,
				expanded.sourceHeadCommit());
		ExpandedPrompt expandedPrompt = expanded.expandedPrompt();

		// The expanded prompt text becomes the system message, while its attachments are sent
		// separately as the user message.
		String systemPrompt = String.join("",
				expandedPrompt.promptText(), TOOL_USAGE_INSTRUCTION, JSON_FORMAT_INSTRUCTION);

		// The provider lambda ignores the memory id and returns the same prompt each time.
		// Concurrent tool execution means both tools may be invoked in parallel within one round
		// trip.
		CodeReviewer reviewer = AiServices.builder(CodeReviewer.class).chatModel(chatModel)
				.systemMessageProvider(o -> systemPrompt).tools(fileSearchTool, dependencyLookupTool)
				.toolArgumentsErrorHandler(AiMergeRequestReviewEngine::handleToolArgumentsError)
				.toolExecutionErrorHandler(AiMergeRequestReviewEngine::handleToolError).executeToolsConcurrently()
				.maxToolCallingRoundTrips(MAX_TOOL_CALLING_ROUND_TRIPS).build();

		// Attachments are joined with blank lines, and an empty list yields an empty user message.
		return reviewer.review(String.join("\n\n", expandedPrompt.attachments()));
	}

	private static ToolErrorHandlerResult handleToolArgumentsError(Throwable rawError, ToolErrorContext errorContext) {
		// LLMs sometimes produce malformed tool arguments, which langchain4j passes here
		return createInvalidArgumentToolError(rawError, errorContext);
	}

	private static ToolErrorHandlerResult handleToolError(Throwable rawError, ToolErrorContext errorContext) {
		if (rawError instanceof IllegalArgumentException) {
			// LLMs sometimes provide arguments which violate assumptions our tool code relies upon,
			// in which case we allow the LLM to correct its arguments and call again.
			return createInvalidArgumentToolError(rawError, errorContext);
		}
		// All other exceptions are critical errors that should not have been triggered by LLM-provided inputs.
		// In this case, the exception is re-thrown, aborting the entire review
		String message =
				"Critical internal error during tool execution of " + errorContext.toolExecutionRequest().name();
		// This unchecked exception propagates out of reviewer.review and is wrapped as
		// MergeRequestReviewException by reviewMergeRequest.
		throw new ToolExecutionException(message, rawError);
	}

	private static ToolErrorHandlerResult createInvalidArgumentToolError(Throwable rawError,
			ToolErrorContext errorContext) {
		// The returned text is sent back to the model as the tool's result, so the exchange
		// continues. For example, a failing call to a tool named grep yields "Tool execution of
		// grep failed due to invalid arguments: " followed by the exception message.
		return ToolErrorHandlerResult
				.text("Tool execution of " + errorContext.toolExecutionRequest().name()
						+ " failed due to invalid arguments: " + rawError.getMessage());
	}

	private ExpansionResult expandPrompt(MergeRequestIdentifier mergeRequestIdentifier, String promptText)
			throws StorageException, MergeRequestReviewException {
		try {
			// The context records the source head revision and commit while macros are expanded,
			// so they are read from it only after expandMacros returns.
			MacroExpansionContext context = new MacroExpansionContext(mergeRequestIdentifier, indexLayer, projectId);
			ExpandedPrompt expandedPrompt = MergeRequestMacroProcessor.expandMacros(promptText, context)
					.expandedPrompt();
			return new ExpansionResult(expandedPrompt, context.getSourceHeadRevision(),
					context.getSourceHeadCommit());
		} catch (MacroExpansionException e) {
			// Keeps the expansion error's message so the caller sees why the prompt could not be
			// expanded.
			throw new MergeRequestReviewException(e.getMessage(), e);
		}
	}

	/**
	 * This is the text stored with the review. For example, prompt "Check X" with attachments A
	 * and B gives "Check X\n\nA\n\nB"; with no attachments the prompt alone is kept, avoiding a
	 * trailing separator.
	 */
	private static String buildExpandedPromptText(ExpandedPrompt expandedPrompt) {
		if (expandedPrompt.attachments().isEmpty()) {
			return expandedPrompt.promptText();
		}
		return expandedPrompt.promptText() + "\n\n" + String.join("\n\n", expandedPrompt.attachments());
	}

	private AiMergeRequestReviewEntry persistReview(MergeRequestIdentifier mergeRequestIdentifier,
			String promptTemplate, String expandedPromptText, String sourceHead, String username,
			AiReviewResponse response, String modelName) {
		// One timestamp serves both as the entry field and, inside addReview, as the last part of
		// the index key, so later lookups by timestamp find this entry.
		long timestamp = DateTimeUtils.millisNow();
		AiMergeRequestReviewEntry entry = new AiMergeRequestReviewEntry(response, promptTemplate, expandedPromptText,
				timestamp, sourceHead, modelName);
		try {
			ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
			AiMergeRequestReviewIndex reviewIndex = storageSystem.openProjectIndex(AiMergeRequestReviewIndex.class,
					null);
			// Keys are per merge request, lowercased username and timestamp, so the same user's
			// earlier reviews of this merge request are kept rather than replaced.
			reviewIndex.addReview(mergeRequestIdentifier, username, entry);
		} catch (StorageException e) {
			/*
			 * Persisting the review should never prevent the AI-generated review from being returned to the user.
			 */
			LOGGER.error("Failed to persist AI review for merge request {} (user: {}). "
					+ "The review was still returned to the caller.", mergeRequestIdentifier, username, e);
		}
		return entry;
	}

	/**
	 * Holds the expanded prompt text together with the source head revision resolved during expansion, and the
	 * resolved source head commit used to seed tool-based file access.
	 */
	private record ExpansionResult(ExpandedPrompt expandedPrompt, String sourceHead, CommitDescriptor sourceHeadCommit) {
	}

	/**
	 * LangChain4j AI service interface for code review. The domain-specific system prompt is provided at build time
	 * via a system message provider.
	 */
	private interface CodeReviewer {
		/**
		 * The template inserts the argument as the whole user message, with no further wording.
		 */
		@UserMessage("{{mergeRequestChanges}}")
		Result<String> review(@V("mergeRequestChanges") String mergeRequestChanges);
	}
}
