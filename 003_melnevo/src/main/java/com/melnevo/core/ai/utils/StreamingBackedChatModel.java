package com.melnevo.core.ai.utils;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.chat.response.StreamingHandle;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adapts a {@link StreamingChatModel} into a synchronous {@link ChatModel}.
 * <p>
 * <strong>Behavioral notes:</strong>
 * <ul>
 *   <li>The {@link ChatRequest} is forwarded as-is to the delegate.</li>
 *   <li>Partial responses passed to the streaming handler are ignored; only the complete response is returned.</li>
 * </ul>
 */
public class StreamingBackedChatModel implements ChatModel {

	private static final Duration RESPONSE_TIMEOUT = Duration.ofMinutes(30);

	private final StreamingChatModel delegate;
	/** Maximum time to wait for the delegate to publish a complete response before failing the request. */
	private final Duration responseTimeout;

	public StreamingBackedChatModel(StreamingChatModel delegate) {
		this(delegate, RESPONSE_TIMEOUT);
	}

	/** @param responseTimeout how long to wait for the delegate to publish its complete response. */
	public StreamingBackedChatModel(StreamingChatModel delegate, Duration responseTimeout) {
		this.delegate = delegate;
		this.responseTimeout = responseTimeout;
	}

	@Override
	public ChatResponse doChat(ChatRequest chatRequest) {
		CompletableFuture<ChatResponse> futureResponse = new CompletableFuture<>();
		// The handle only arrives with the first partial response, so it stays null if the stream
		// fails or times out before any token; cancellation is then skipped.
		AtomicReference<StreamingHandle> streamingHandle = new AtomicReference<>();
		delegate.doChat(chatRequest, new StreamingChatResponseHandler() {
			@Override
			public void onPartialResponse(String partialResponse) {
				// Not needed, complete response is contained in complete result
			}

			@Override
			public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
				if (streamingHandle.get() == null) {
					// Only the first handle is kept; the compareAndSet keeps a concurrently
					// arriving later one from replacing it.
					streamingHandle.compareAndSet(null, context.streamingHandle());
				}
			}

			@Override
			public void onCompleteResponse(ChatResponse completeResponse) {
				futureResponse.complete(completeResponse);
			}

			@Override
			public void onError(Throwable error) {
				futureResponse.completeExceptionally(error);
			}
		});
		// Blocks the calling thread until the delegate calls onCompleteResponse or onError, or the
		// timeout elapses.
		return awaitResponse(futureResponse, streamingHandle);
	}

	/**
	 * Waits (bounded by {@link #responseTimeout}) for the streamed model response and translates its outcome into a
	 * synchronous call. On timeout or interruption the stream is cancelled, if a streaming handle is known.
	 */
	private ChatResponse awaitResponse(CompletableFuture<ChatResponse> futureResponse,
									   AtomicReference<StreamingHandle> streamingHandle) {
		try {
			// The timeout is converted to milliseconds, so sub-millisecond parts of the duration
			// are dropped; the default is 30 minutes, i.e. 1800000 ms.
			return futureResponse.get(responseTimeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			cancelStream(streamingHandle);
			throw new LangChain4jException(
					"The streamed model response did not complete within " + responseTimeout + ".", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by get, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			cancelStream(streamingHandle);
			throw new LangChain4jException("Interrupted while waiting for the streamed model response.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Runtime errors from onError are rethrown unchanged so callers see the delegate's
			// original exception type, not an ExecutionException wrapper.
			if (cause instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			// Checked exceptions and errors are wrapped, keeping their message and cause.
			throw new LangChain4jException(cause.getMessage(), cause);
		}
	}

	private static void cancelStream(AtomicReference<StreamingHandle> streamingHandle) {
		StreamingHandle handle = streamingHandle.get();
		if (handle != null) {
			handle.cancel();
		}
	}

	@Override
	public ChatRequestParameters defaultRequestParameters() {
		return delegate.defaultRequestParameters();
	}

	@Override
	public List<ChatModelListener> listeners() {
		return delegate.listeners();
	}

	@Override
	public ModelProvider provider() {
		return delegate.provider();
	}

	@Override
	public Set<Capability> supportedCapabilities() {
		return delegate.supportedCapabilities();
	}
}
