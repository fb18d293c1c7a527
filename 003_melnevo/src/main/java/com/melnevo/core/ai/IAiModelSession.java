package com.melnevo.core.ai;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Interface for an AI model session. Wraps a model, usage metadata about this session and gives access to information
 * about the total request.
 */
public interface IAiModelSession<T> {

	/** Returns the model implementation. */
	T getModel();

	/** Gets the model name. */
	String getModelName();

	/** First request timestamp, or {@code null} if not yet available. */
	@Nullable
	Long getFirstRequestTimestamp();

	/** Last response timestamp, or {@code null} if not yet available. */
	@Nullable
	Long getLastResponseTimestamp();

	/** Gets the interaction ID assigned to this session. */
	String getInteractionId();

	/** The accumulated token usage. */
	TokenUsage getTokenUsage();

	/** The cost of the accumulated usage so far. */
	double getCost();

	/**
	 * Gets all sessions of this model which are related to this session, like e.g. retries, or quota fallbacks.
	 * Multiple connections might have happened. This must not include the first session.
	 */
	default List<IAiModelSession<T>> getAdditionalSessions() {
		// By default there are no related sessions. Implementations that add retries or fallbacks
		// must return only those extra sessions, never this session itself, or callers that sum
		// over sessions count it twice.
		return List.of();
	}
}
