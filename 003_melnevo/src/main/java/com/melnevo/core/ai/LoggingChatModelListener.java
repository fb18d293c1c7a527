/*
 * Connects the chat model's listener callbacks to the shared logging base. onRequest records the
 * start time that the next log entry is stamped with. onResponse turns the request history plus
 * the model's reply into the log's own message type, reads token usage through the injected
 * extractor and picks INFO or WARN from the finish reason. onError logs only the request messages
 * together with the error's stack trace. Each entry goes to the log index and the usage index in
 * the base class.
 */
package com.melnevo.core.ai;

import com.google.common.collect.Streams;
import com.melnevo.core.ai.pricing.AiModelPricing;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.EChatMessageRole;
import com.melnevo.core.log.ai.ShortAiLog;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ContentType;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.output.FinishReason;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A {@link ChatModelListener} that stores detailed request/response logs and aggregated usage in backup-restored
 * indices. The log includes the complete prompt, code, response, and message, allowing to reconstruct the full
 * interaction.
 */
class LoggingChatModelListener extends LoggingAiModelListenerBase implements ChatModelListener {

	public LoggingChatModelListener(String modelName, ModelParametersBase parameters, AiModelPricing pricing,
			LogIndexBase<ShortAiLog, DetailedAiLog> logIndex, DetailedAiUsageIndex usageIndex,
			Function<ChatResponseMetadata, TokenUsage> tokenUsageExtractor) {
		super(modelName, parameters, pricing, logIndex, usageIndex, tokenUsageExtractor);
	}

	@Override
	public void onRequest(ChatModelRequestContext requestContext) {
		startRequest();
	}

	@Override
	public void onResponse(ChatModelResponseContext responseContext) {
		// Token usage is read through the injected extractor, so how usage is laid out in the
		// response metadata is decided outside this class.
		TokenUsage tokenUsage = tokenUsageExtractor.apply(responseContext.chatResponse().metadata());
		FinishReason finishReason = responseContext.chatResponse().finishReason();
		String message = "LLM completed with finish reason " + finishReason;

		// The logged conversation is the full request history followed by the reply, so one log
		// entry holds the whole exchange.
		handleResponse(convertChatMessages(responseContext.chatRequest().messages(), responseContext.chatResponse().aiMessage()),
				tokenUsage, message, determineLogLevel(finishReason));
	}

	/**
	 * Determines the appropriate log level based on the finish reason. Normal completions (STOP, TOOL_EXECUTION) are
	 * INFO; completions with potential issues (LENGTH, CONTENT_FILTER, OTHER) are WARN.
	 */
	private static ELogLevel determineLogLevel(@Nullable FinishReason finishReason) {
		// A missing finish reason is treated as a normal completion.
		if (finishReason == null) {
			return ELogLevel.INFO;
		}
		// For example, a reply cut off by the token limit reports LENGTH and is logged as WARN,
		// which the base class counts as one warning instead of one info entry.
		return switch (finishReason) {
			case STOP, TOOL_EXECUTION -> ELogLevel.INFO;
			case LENGTH, CONTENT_FILTER, OTHER -> ELogLevel.WARN;
		};
	}

	private static List<com.melnevo.core.log.ai.ChatMessage> convertChatMessages(List<ChatMessage> messages, AiMessage aiMessage) {
		// The reply is appended after the request messages, and their order is kept.
		return Streams.concat(messages.stream(), Stream.of(aiMessage)).map(LoggingChatModelListener::convertChatMessage)
				.toList();
	}

	private static com.melnevo.core.log.ai.ChatMessage convertChatMessage(ChatMessage message) {
		// Any message type not matched here falls to the default branch and is logged under the
		// USER role as its toString text.
		return switch (message) {
			case SystemMessage systemMessage -> new com.melnevo.core.log.ai.ChatMessage(
					EChatMessageRole.SYSTEM, StringUtils.emptyIfNull(systemMessage.text()));
			// Content parts are joined by newlines, and non-text parts are replaced by a label.
			// For example, a text part "a" followed by an image part gives "a\nNon-text content:
			// IMAGE".
			case UserMessage userMessage -> new com.melnevo.core.log.ai.ChatMessage(EChatMessageRole.USER,
					userMessage.contents().stream().map(LoggingChatModelListener::convertContent)
							.collect(Collectors.joining("\n")));
			case AiMessage aiMessage -> new com.melnevo.core.log.ai.ChatMessage(EChatMessageRole.ASSISTANT, extractAiText(aiMessage));
			// The tool name and call id go in a header above the result text, so each tool result
			// can be matched to the request that caused it.
			case ToolExecutionResultMessage toolResult -> new com.melnevo.core.log.ai.ChatMessage(EChatMessageRole.TOOL,
					"Name: " + toolResult.toolName() + "\nId: " + toolResult.id() + "\n\n" +
							StringUtils.emptyIfNull(toolResult.text()));
			default -> new com.melnevo.core.log.ai.ChatMessage(EChatMessageRole.USER, message.toString());
		};
	}

	private static String convertContent(Content content) {
		// Only parts whose type is TEXT are cast and copied verbatim. Any other part is shown only
		// by its type name.
		if (content.type() == ContentType.TEXT) {
			return ((TextContent) content).text();
		} else {
			return "Non-text content: " + content.type();
		}
	}

	/**
	 * Produces a text representation of an {@link AiMessage}, including thinking blocks, response text, and tool
	 * execution requests.
	 */
	private static String extractAiText(AiMessage aiMessage) {
		Stream<String> toolRequests = CollectionUtils.emptyIfNull(aiMessage.toolExecutionRequests()).stream()
				.map(ToolExecutionRequest::toString);

		// Sections appear in the order Thinking, Response, then each tool request's toString,
		// separated by blank lines. Empty sections are dropped, so a reply with only the text "hi"
		// gives "Response:\nhi".
		return Stream.of(labeledSection("Thinking", aiMessage.thinking()),
						labeledSection("Response", aiMessage.text()), toolRequests).flatMap(Function.identity())
				.collect(Collectors.joining("\n\n"));
	}

	/** Labels a block of text (like "Response:").*/
	private static Stream<String> labeledSection(String label,
												 @Nullable String content) {
		// Null or empty content produces no section, so no bare label shows up in the log.
		if (StringUtils.isEmpty(content)) {
			return Stream.empty();
		}
		return Stream.of(label + ":\n" + content);
	}

	@Override
	public void onError(ChatModelErrorContext errorContext) {
		// No reply exists on error, so only the request messages are converted. The base class
		// logs this with zero token usage and one error count.
		List<com.melnevo.core.log.ai.ChatMessage> chatMessages = errorContext.chatRequest().messages().stream()
				.map(LoggingChatModelListener::convertChatMessage).toList();
		handleError(chatMessages, StringUtils.obtainStackTrace(errorContext.error()));
	}
}
