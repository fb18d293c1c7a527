/*
 * Forwards LangChain4j streaming chat callbacks to an SSE sink of strings. Each text chunk is sent
 * as one event, completion closes the sink, and an error is logged and closes the sink with an
 * error message. The context-aware partial callbacks first check whether the sink is already
 * closed and, if so, cancel the model stream through its handle instead of delivering more output.
 * Otherwise they fall through to the interface's default handling.
 */
package com.melnevo.service.ai;

import com.melnevo.service.framework.sse.ITypedSseEventSink;

import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapts LangChain4j streaming callbacks to SSE sink operations.
 */
class SseStreamingChatResponseHandler implements StreamingChatResponseHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ITypedSseEventSink<String> eventSink;

	/**
	 * Creates a response handler backed by the given SSE sink.
	 */
	public SseStreamingChatResponseHandler(ITypedSseEventSink<String> eventSink) {
		// A null sink fails at construction rather than on the first callback.
		this.eventSink = Objects.requireNonNull(eventSink, "eventSink");
	}

	@Override
	public void onPartialResponse(String partialResponse) {
		// Chunks are sent one by one as they arrive, with no buffering or joining.
		eventSink.send(partialResponse);
	}

	/**
	 * Closes the SSE stream after the model reports completion.
	 */
	@Override
	public void onCompleteResponse(ChatResponse completeResponse) {
		eventSink.close();
	}

	@Override
	public void onError(Throwable error) {
		// The error is logged with its stack trace, while the client receives only the exception
		// message.
		LOGGER.error("Failed to generate AI summary", error);
		eventSink.closeWithError("Failed to generate AI summary: " + error.getMessage());
	}

	@Override
	public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
		// Once nobody can receive events, cancelling stops further tokens from being generated;
		// the return skips the default handling.
		if (eventSink.isClosed()) {
			context.streamingHandle().cancel();
			return;
		}

		// Otherwise the interface default handles the chunk, which is how text reaches the
		// single-argument overload above.
		StreamingChatResponseHandler.super.onPartialResponse(partialResponse, context);
	}

	@Override
	public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
		// Same closed-sink cancellation for reasoning chunks.
		if (eventSink.isClosed()) {
			context.streamingHandle().cancel();
			return;
		}

		StreamingChatResponseHandler.super.onPartialThinking(partialThinking, context);
	}

	/**
	 * Cancels streaming as soon as the SSE sink has been closed.
	 */
	@Override
	public void onPartialToolCall(PartialToolCall partialToolCall, PartialToolCallContext context) {
		// Same closed-sink cancellation for tool-call chunks.
		if (eventSink.isClosed()) {
			context.streamingHandle().cancel();
			return;
		}

		StreamingChatResponseHandler.super.onPartialToolCall(partialToolCall, context);
	}
}
