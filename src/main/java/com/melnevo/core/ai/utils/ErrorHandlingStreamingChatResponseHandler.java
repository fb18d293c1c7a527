package com.melnevo.core.ai.utils;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.CompleteToolCall;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.function.UnaryOperator;

/**
 * Streaming response handler that hands every event on to a wrapped handler, passing errors reported as
 * {@link LangChain4jException} through an error handler first, so that the wrapped handler receives the exception the
 * error handler returns. Other errors reach the wrapped handler unchanged.
 */
public class ErrorHandlingStreamingChatResponseHandler implements StreamingChatResponseHandler {

	/** The handler that receives all events. */
	private final StreamingChatResponseHandler delegate;

	/** Translates or enriches the reported {@link LangChain4jException}s. */
	private final UnaryOperator<LangChain4jException> errorHandler;

	/** Constructor. */
	public ErrorHandlingStreamingChatResponseHandler(StreamingChatResponseHandler delegate,
			UnaryOperator<LangChain4jException> errorHandler) {
		this.delegate = delegate;
		this.errorHandler = errorHandler;
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialResponse(String partialResponse) {
		delegate.onPartialResponse(partialResponse);
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
		delegate.onPartialResponse(partialResponse, context);
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialThinking(PartialThinking partialThinking) {
		delegate.onPartialThinking(partialThinking);
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
		delegate.onPartialThinking(partialThinking, context);
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialToolCall(PartialToolCall partialToolCall) {
		delegate.onPartialToolCall(partialToolCall);
	}

	/** {@inheritDoc} */
	@Override
	public void onPartialToolCall(PartialToolCall partialToolCall, PartialToolCallContext context) {
		delegate.onPartialToolCall(partialToolCall, context);
	}

	/** {@inheritDoc} */
	@Override
	public void onCompleteToolCall(CompleteToolCall completeToolCall) {
		delegate.onCompleteToolCall(completeToolCall);
	}

	/** {@inheritDoc} */
	@Override
	public void onUnmappedRawEvent(Object rawEvent) {
		delegate.onUnmappedRawEvent(rawEvent);
	}

	/** {@inheritDoc} */
	@Override
	public void onCompleteResponse(ChatResponse completeResponse) {
		delegate.onCompleteResponse(completeResponse);
	}

	/**
	 * Hands the error on to the wrapped handler; a {@link LangChain4jException} is replaced by what the error handler
	 * returns for it.
	 */
	@Override
	public void onError(Throwable error) {
		if (error instanceof LangChain4jException langChain4jException) {
			delegate.onError(errorHandler.apply(langChain4jException));
		} else {
			delegate.onError(error);
		}
	}
}
