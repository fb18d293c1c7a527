/*
 * Passes the embedding model's listener callbacks to the shared logging base. onRequest records
 * the start time. onResponse wraps the reported token usage so the same extractor used for chat
 * can read it, then logs one INFO entry naming the number of embeddings. onError logs the stack
 * trace. Entries carry no chat messages.
 */
package com.melnevo.core.ai;

import com.melnevo.core.ai.pricing.AiModelPricing;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.ShortAiLog;

import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.listener.EmbeddingModelErrorContext;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.embedding.listener.EmbeddingModelRequestContext;
import dev.langchain4j.model.embedding.listener.EmbeddingModelResponseContext;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link EmbeddingModelListener} that stores detailed request/response logs and aggregated usage in backup-restored
 * indices. The log includes minimal information, as embeddings do not have a chat history.
 */
class LoggingEmbeddingModelListener extends LoggingAiModelListenerBase implements EmbeddingModelListener {

	public LoggingEmbeddingModelListener(String modelName, ModelParametersBase parameters, AiModelPricing pricing,
			LogIndexBase<ShortAiLog, DetailedAiLog> logIndex, DetailedAiUsageIndex usageIndex,
			Function<ChatResponseMetadata, TokenUsage> tokenUsageExtractor) {
		super(modelName, parameters, pricing, logIndex, usageIndex, tokenUsageExtractor);
	}

	@Override
	public void onRequest(EmbeddingModelRequestContext requestContext) {
		startRequest();
	}

	@Override
	public void onResponse(EmbeddingModelResponseContext responseContext) {
		// An embedding response has no chat metadata, but the extractor only accepts
		// ChatResponseMetadata, so the usage is wrapped in a synthetic instance.
		ChatResponseMetadata syntheticMetadata =
				ChatResponseMetadata.builder().tokenUsage(responseContext.response().tokenUsage()).build();

		TokenUsage tokenUsage = tokenUsageExtractor.apply(syntheticMetadata);

		// For example, a batch of three segments is logged as "Calculated 3 embeddings".
		handleResponse(List.of(), tokenUsage, "Calculated " + responseContext.response().content().size() + " embeddings",
				ELogLevel.INFO);
	}

	@Override
	public void onError(EmbeddingModelErrorContext errorContext) {
		// The entry has an empty message list and zero token usage, and it counts as one error.
		handleError(List.of(), StringUtils.obtainStackTrace(errorContext.error()));
	}
}
