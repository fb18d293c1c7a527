package com.melnevo.core.ai.utils;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.function.UnaryOperator;

/** Streaming chat model that wraps the delegate's response handler and streaming call in a try-catch block, passing
 * errors through the given error handler. */
public class ErrorHandlingStreamingChatModel extends DelegatingStreamingChatModelBase {

	private final UnaryOperator<LangChain4jException> errorHandler;

	public ErrorHandlingStreamingChatModel(StreamingChatModel delegate, UnaryOperator<LangChain4jException> errorHandler) {
		super(delegate);
		this.errorHandler = errorHandler;
	}

	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		try {
			// Errors reported asynchronously through the handler go through the wrapping handler,
			// while errors thrown synchronously by the delegate call are caught below, so both
			// paths reach the same error handler.
			super.doChat(chatRequest, new ErrorHandlingStreamingChatResponseHandler(handler, errorHandler));
		} catch (LangChain4jException e) {
			// The handler's result is what gets thrown, letting it translate or enrich the
			// exception; it must not return null, or a NullPointerException is thrown instead.
			throw errorHandler.apply(e);
		}
	}

}
