package com.melnevo.core.ai;

import com.melnevo.core.ai.pricing.AiModelPricing;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.usage.AiUsageCriteria;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ai.ChatMessage;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.ShortAiLog;

import dev.langchain4j.model.chat.response.ChatResponseMetadata;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base class for AI model listeners, storing log entries on each request.
 */
abstract class LoggingAiModelListenerBase {

	/**
	 * Storage failures are only logged here and never propagated, so a failed log write cannot
	 * break the model call being observed.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The model name. */
	private final String modelName;

	/** The model parameters. */
	private final ModelParametersBase parameters;

	/** The pricing table for calculating cost. */
	private final AiModelPricing pricing;

	/** The log index for persisting detailed logs. */
	private final LogIndexBase<ShortAiLog, DetailedAiLog> logIndex;

	/** The usage index for recording aggregated usage by criteria and time buckets. */
	private final DetailedAiUsageIndex usageIndex;

	/** Function to extract token usage from response metadata. */
	protected final Function<ChatResponseMetadata, TokenUsage> tokenUsageExtractor;

	/** Timestamp when the current request started. */
	private long startTime;

	/** The interaction ID assigned to this instance. */
	private final String interactionId;

	/** Lock for atomic updates of accumulated data. */
	private final Object accumulationLock = new Object();

	/** Accumulated token usage across all calls. Access must be synchronized via {@link #accumulationLock}. */
	private TokenUsage accumulatedTokenUsage = new TokenUsage(0, 0, 0, 0);

	/** Timestamp of the first request. Access must be synchronized via {@link #accumulationLock}. */
	private @Nullable Long firstRequestTimestamp;

	/** Timestamp of the last response. Access must be synchronized via {@link #accumulationLock}. */
	private @Nullable Long lastResponseTimestamp;

	protected LoggingAiModelListenerBase(String modelName, ModelParametersBase parameters, AiModelPricing pricing,
			LogIndexBase<ShortAiLog, DetailedAiLog> logIndex, DetailedAiUsageIndex usageIndex,
			Function<ChatResponseMetadata, TokenUsage> tokenUsageExtractor) {
		this.modelName = modelName;
		this.parameters = parameters;
		this.pricing = pricing;
		this.logIndex = logIndex;
		this.usageIndex = usageIndex;
		this.tokenUsageExtractor = tokenUsageExtractor;
		// A new random ID is made per listener instance, so all requests through one listener
		// share one interaction ID in the short logs.
		this.interactionId = UUID.randomUUID().toString();
	}

	protected void startRequest() {
		// startTime is a plain field outside the lock. With concurrent requests on one instance, a
		// later start overwrites it, and logResult may then stamp the entry with the wrong start.
		this.startTime = System.currentTimeMillis();
		synchronized (accumulationLock) {
			// Only the first request sets this timestamp. Later requests leave it unchanged, so it
			// marks the start of the whole session.
			if (firstRequestTimestamp == null) {
				firstRequestTimestamp = startTime;
			}
		}
	}

	/**
	 * Handles a response by logging it and storing relevant info in the index.
	 */
	protected void handleResponse(List<ChatMessage> chatMessages, TokenUsage tokenUsage, String message,
			ELogLevel logLevel) {
		// Any level other than WARN is counted as info, including ERROR. Errors go through
		// handleError instead.
		logResult(chatMessages, tokenUsage, toLogCount(logLevel), List.of(LoggingEventTransport.of(message, logLevel)));
	}

	/** Converts log level to log count. Supports INFO and WARN only. */
	private static LogCount toLogCount(ELogLevel logLevel) {
		if (logLevel == ELogLevel.WARN) {
			return LogCount.ofWarning(1);
		}
		return LogCount.ofInfo(1);
	}

	protected void handleError(List<ChatMessage> chatMessages, String errorMessage) {
		// A null token usage means the failed call adds nothing to the accumulated usage. It is
		// then logged and recorded as zero usage.
		logResult(chatMessages, null, LogCount.ofError(1), List.of(LoggingEventTransport.of(errorMessage, ELogLevel.ERROR)));
	}

	private void logResult(List<ChatMessage> chatMessages, TokenUsage tokenUsage, LogCount logCount,
			Collection<LoggingEventTransport> loggingEvents) {
		long endTime = System.currentTimeMillis();

		// Update accumulated values
		synchronized (accumulationLock) {
			// Accumulation happens before the null replacement below, so a failed call is skipped
			// rather than adding a zero record.
			if (tokenUsage != null) {
				accumulatedTokenUsage = accumulatedTokenUsage.plus(tokenUsage);
			}
			// The timestamp only moves forward. An out-of-order completion with an earlier end
			// time does not move the last response time back.
			if (lastResponseTimestamp == null || endTime > lastResponseTimestamp) {
				lastResponseTimestamp = endTime;
			}
		}

		if (tokenUsage == null) {
			// The log entry and the usage index need a concrete value, so a missing usage is
			// stored as all zeros, which yields a cost computed from zero tokens.
			tokenUsage = new TokenUsage(0, 0, 0, 0);
		}

		// The entry is keyed by the request start, not the end. The end time is stored separately
		// in the short log.
		LogEntryIdentifier entryId = LogEntryIdentifier.freshWithTimestamp(startTime);
		double cost = pricing.computeCost(modelName, tokenUsage);

		ShortAiLog shortLog = new ShortAiLog(entryId, interactionId, parameters.getTask(), parameters.getTaskDetails(),
				parameters.getUser(), modelName, tokenUsage, cost, endTime, logCount, null);

		DetailedAiLog detailedLog = new DetailedAiLog(entryId, loggingEvents, chatMessages);

		try {
			// Both writes are tried independently, so a failed log insert still lets the usage be
			// recorded, and the reverse.
			logIndex.insertLog(shortLog, detailedLog);
		} catch (StorageException e) {
			LOGGER.error("Failed to store AI log entry: {}", e.getMessage(), e);
		}

		AiUsageCriteria criteria = new AiUsageCriteria(parameters.getUser(), parameters.getProject(), modelName,
				parameters.getTask(), parameters.getTaskDetails());

		try {
			usageIndex.record(criteria, tokenUsage, cost);
		} catch (StorageException e) {
			LOGGER.error("Failed to record AI usage: {}", e.getMessage(), e);
		}
	}

	/** Returns the model name. */
	public String getModelName() {
		return modelName;
	}

	/** Returns the timestamp of the first request. */
	public @Nullable Long getFirstRequestTimestamp() {
		synchronized (accumulationLock) {
			return firstRequestTimestamp;
		}
	}

	/** Returns the timestamp of the last response. */
	public @Nullable Long getLastResponseTimestamp() {
		synchronized (accumulationLock) {
			return lastResponseTimestamp;
		}
	}

	/** Returns the interaction ID assigned to this instance. */
	public String getInteractionId() {
		return interactionId;
	}

	/** Returns the accumulated token usage across all calls. */
	public TokenUsage getAccumulatedTokenUsage() {
		synchronized (accumulationLock) {
			return accumulatedTokenUsage;
		}
	}

	/** Returns the cost of the accumulated token usage. */
	public double getAccumulatedCost() {
		// The cost is recomputed from the current accumulated usage on each call. It is not a sum
		// of per-request costs, so a pricing change affects it retroactively.
		return pricing.computeCost(modelName, getAccumulatedTokenUsage());
	}
}
