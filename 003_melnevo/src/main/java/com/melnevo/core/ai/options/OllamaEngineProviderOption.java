/*
 * Connects to an Ollama server through langchain4j. Its chat and embedding models come only from
 * the comma-separated lists entered in the option, with no discovery from the server. Chat models
 * are built as streaming models with an HTTP interceptor that rewrites the response Content-Type.
 * JSON output and thinking are enabled per request or per option. Validation needs a base URL and
 * at least one model, then calls the first chat model and the first embedding model for real as a
 * check.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.model.ollama.OllamaStreamingChatModel;

import java.io.IOException;
import java.io.Serial;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * AI Engine option to configure a connection to an Ollama server
 */
@ExportToTypeScript
@Option(id = "ai-engine.ollama", name = "Ollama Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OllamaEngineProviderOption extends AiEngineProviderOptionBase {

	@Serial private static final long serialVersionUID = 1;

	private static final Logger LOGGER = LogManager.getLogger();

	@OptionFieldDescription(name = "Base URL", description = "The base URL to reach the Ollama engine")
	@JsonProperty
	public String baseUrl;

	@OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
	@JsonProperty
	public String chatModels;

	/**
	 * When true, every chat model built from this option runs with think enabled, including the
	 * model used for the validation probe.
	 */
	@OptionFieldDescription(name = "Enable Thinking", description = "Enables thinking mode for the model.")
	@JsonProperty
	public boolean chatThinking;

	@OptionFieldDescription(name = "Embedding Models", description = "List of embedding models (comma separated).")
	@JsonProperty
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() {
		// Returns only what is configured, so an empty field gives an empty list and no server
		// call is made.
		return parseModels(chatModels);
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		return parseModels(embeddingModels);
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName, @NonNull ChatModelParameters parameters,
															@NonNull ChatModelListener listener)
			throws AiModelResolutionException {
		OllamaStreamingChatModel.OllamaStreamingChatModelBuilder builder = OllamaStreamingChatModel.builder()
				.baseUrl(baseUrl)
				.modelName(modelName)
				.timeout(REQUEST_TIMEOUT)
				.listeners(List.of(listener))
				.httpClientBuilder(createHttpClientBuilderWithInterceptor(OllamaEngineProviderOption::markResponseAsEventStream, parameters));
		if (parameters.hasJsonOutput()) {
			builder.responseFormat(ResponseFormat.JSON);
		}
		if (chatThinking) {
			builder.think(true);
		}
		return builder.build();
	}

	private static Response markResponseAsEventStream(Interceptor.Chain chain) throws IOException {
		// Overrides the response's Content-Type so that it is handled as a server-sent event stream
		Response response = chain.proceed(chain.request());
		// Whatever Content-Type the server sent is replaced. The body and status are left as they
		// are.
		return response.newBuilder().header("Content-Type", "text/event-stream").build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
											   @NonNull EmbeddingModelListener listener)
			throws AiModelResolutionException {
		return OllamaEmbeddingModel.builder()
				.baseUrl(baseUrl)
				.modelName(modelName)
				.httpClientBuilder(createHttpClientBuilder(parameters))
				.build()
				.addListener(listener);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// Rate limiting is shared by base URL alone, and a null URL maps to an empty key.
		return new RateLimitableResource(StringUtils.emptyIfNull(baseUrl));
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		// Uses the generic conversion, so no cached-token counts are extracted for Ollama.
		return convertTokenUsageFallback(metadata.tokenUsage());
	}

	@Override
	protected @Nullable String doValidate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Returns an error text, or null when the option is valid. A base URL is required because
		// both model builders use it as their only endpoint.
		if (StringUtils.isEmpty(baseUrl)) {
			return "No base URL configured!";
		}
		List<String> chatModelNames = listAvailableChatModels();
		List<String> embeddingModelNames = listAvailableEmbeddingModels();
		if (chatModelNames.isEmpty() && embeddingModelNames.isEmpty()) {
			return "No models configured!";
		}
		// Each probe uses only the first configured model, so problems with later entries in the
		// lists are not detected here.
		try {
			if (!chatModelNames.isEmpty()) {
				probeChatModel(chatModelNames.getFirst());
			}
			if (!embeddingModelNames.isEmpty()) {
				// The task value only serves to build valid parameters for the probe. The
				// anonymous listener overrides nothing, and its embedding result is discarded.
				EmbeddingModel embeddingModel = createEmbeddingModel(embeddingModelNames.getFirst(),
						EmbeddingModelParameters.builder(EAiTask.SUMMARIZE_CODE).build(),
						new EmbeddingModelListener() {
						});
				callProvider(() -> embeddingModel.embed("Hello world"));
			}
			return null;
		} catch (LangChain4jException | AiModelResolutionException e) {
			LOGGER.error("Failed to call Ollama server", e);
			return "Failed to call Ollama server: " + e.getMessage();
		}
	}

	/**
	 * Builds the model through the same path as real requests, so the probe covers the interceptor
	 * and thinking settings.
	 */
	private void probeChatModel(String modelName) throws AiModelResolutionException {
		// Sends a short test prompt to check that the chat model can be used
		StreamingChatModel streamingChatModel = doCreateStreamingChatModel(modelName,
				ChatModelParameters.builder(EAiTask.SUMMARIZE_CODE).build(),
				new ChatModelListener() { /* no-op listener */ });
		// Wraps the streaming model with REQUEST_TIMEOUT and sends one prompt. The reply is
		// ignored, and only an exception counts as failure.
		new StreamingBackedChatModel(streamingChatModel, REQUEST_TIMEOUT).chat("Say 'hello'");
	}
}
