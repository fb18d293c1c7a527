package com.melnevo.core.ai.utils;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.List;
import java.util.Set;

/**
 * Base class for streaming chat models that wrap another {@link StreamingChatModel}: every call is handed on to the
 * delegate. Subclasses override the calls whose behaviour they change and call the super method to reach the
 * delegate.
 * <p>
 * The default request parameters and the listeners are those of the delegate, so that
 * {@link StreamingChatModel#chat(ChatRequest, StreamingChatResponseHandler)} on the wrapper merges the same defaults
 * and notifies the same listeners (once) as the delegate would, and then calls {@link #doChat}.
 */
public abstract class DelegatingStreamingChatModelBase implements StreamingChatModel {

	/** The wrapped model. */
	private final StreamingChatModel delegate;

	/** Constructor. */
	protected DelegatingStreamingChatModelBase(StreamingChatModel delegate) {
		this.delegate = delegate;
	}

	/** Returns the wrapped model. */
	protected StreamingChatModel getDelegate() {
		return delegate;
	}

	/** Hands the (already completed) request and the handler on to the delegate. */
	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		delegate.doChat(chatRequest, handler);
	}

	/** Returns the default request parameters of the delegate. */
	@Override
	public ChatRequestParameters defaultRequestParameters() {
		return delegate.defaultRequestParameters();
	}

	/** Returns the listeners of the delegate. */
	@Override
	public List<ChatModelListener> listeners() {
		return delegate.listeners();
	}

	/** Returns the provider of the delegate. */
	@Override
	public ModelProvider provider() {
		return delegate.provider();
	}

	/** Returns the capabilities the delegate supports. */
	@Override
	public Set<Capability> supportedCapabilities() {
		return delegate.supportedCapabilities();
	}
}
