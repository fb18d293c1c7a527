/*
 * Pairs a model built by DefaultAiModelProvider with the logging listener created alongside it.
 * Apart from the model itself and the additional sessions, each getter reads from that listener,
 * so its values reflect whatever the listener has recorded when asked.
 */
package com.melnevo.core.ai;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Default session for the {@link DefaultAiModelProvider}. */
class DefaultAiModelSession<T> implements IAiModelSession<T> {

	/** @see #getModel() */
	private final T model;

	/** Listener that tracks name, timestamps, token usage and cost of the session. */
	private final LoggingAiModelListenerBase listener;

	/** @see #getAdditionalSessions() */
	private final List<IAiModelSession<T>> additionalSessions;

	/** Default constructor. */
	public DefaultAiModelSession(T model, LoggingAiModelListenerBase listener,
			List<IAiModelSession<T>> additionalSessions) {
		this.model = model;
		this.listener = listener;
		// Kept as given; the provider passes an empty list to each additional session, so nesting
		// is only one level deep.
		this.additionalSessions = additionalSessions;
	}

	@Override
	public T getModel() {
		return model;
	}

	@Override
	public String getModelName() {
		return listener.getModelName();
	}

	@Override
	public @Nullable Long getFirstRequestTimestamp() {
		return listener.getFirstRequestTimestamp();
	}

	@Override
	public @Nullable Long getLastResponseTimestamp() {
		return listener.getLastResponseTimestamp();
	}

	@Override
	public String getInteractionId() {
		return listener.getInteractionId();
	}

	@Override
	public TokenUsage getTokenUsage() {
		// Covers only this session's own listener, not the additional sessions, since each is
		// created with a separate listener.
		return listener.getAccumulatedTokenUsage();
	}

	@Override
	public double getCost() {
		return listener.getAccumulatedCost();
	}

	@Override
	public List<IAiModelSession<T>> getAdditionalSessions() {
		return additionalSessions;
	}
}
