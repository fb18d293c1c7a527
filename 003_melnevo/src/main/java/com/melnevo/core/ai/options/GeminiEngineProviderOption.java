/*
 * Connects to Google Gemini through langchain4j and lists, builds and validates the chat and
 * embedding models this provider offers. Model names come from the comma-separated fields when
 * they are filled in; otherwise they come from the live Gemini model catalog, filtered by model
 * type. The chat and embedding builders share the same optional base URL. They also share the HTTP
 * client setup from the base class, and the chat builder adds the optional thinking level.
 * doValidate checks the API key and the thinking level before it calls the API. It lists the
 * models as a connectivity check.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.catalog.ModelType;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.googleai.GeminiThinkingConfig;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiModelCatalog;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenUsage;

import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * AI Engine option to configure a connection to Google Gemini
 */
@ExportToTypeScript
@Option(id = "ai-engine.gemini", name = "Gemini Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class GeminiEngineProviderOption extends AiEngineProviderOptionBase {

	@Serial private static final long serialVersionUID = 1;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Lists the allowed thinking levels, separated by commas with spaces. The field description
	 * shows this text to users, and doValidate splits it into the set of accepted values.
	 */
	static private final String THINKING_LEVELS = "minimal, low, medium, high";

	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for the Gemini API.")
	@JsonProperty
	public String apiKey;

	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL. Leave empty for the default.")
	@JsonProperty
	public String baseUrl;

	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave "
			+ "empty, to allow all models.")
	@JsonProperty
	public String chatModels;

	@OptionFieldDescription(
			name = "Thinking Level (optional)",
			description = "The thinking level parameter, recommended for Gemini 3 models and onwards, lets you control reasoning behavior. "
					+ "Leave empty to use the model's default. Possible values: " + THINKING_LEVELS)
	@JsonProperty
	public String chatThinkingLevel;

	@OptionFieldDescription(name = "Embedding Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave "
			+ "empty, to allow all models.")
	@JsonProperty
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() throws AiModelResolutionException {
		// An explicit list takes priority and skips the network call to the catalog, so a
		// configured list is never checked against what the API offers.
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		// Drops catalog entries of type CHAT whose names contain any of these fragments. For
		// example, a name containing "tts" or "embedding" is not offered as a chat model.
		return listModelsOfType(ModelType.CHAT, "audio", "computer-use", "tts", "image", "banana", "embedding", "antigravity", "robotics",
				"lyria");
	}

	/**
	 * Builds a fresh catalog client on each call, so every listing is a live request to the API.
	 * It keeps only models of type t, removes names matched by the fragments, and returns the rest
	 * sorted by name.
	 */
	private @NonNull List<String> listModelsOfType(ModelType t, String... filteredNameFragments) throws AiModelResolutionException {
		GoogleAiGeminiModelCatalog.Builder builder = GoogleAiGeminiModelCatalog.builder().apiKey(apiKey)
				.httpClientBuilder(createModelCatalogHttpClientBuilder());
		// When this is left empty, the builder keeps the library's default endpoint. The same
		// check appears in every builder in this class.
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Runs the listing through the base class's callProvider helper rather than calling the
		// catalog directly.
		List<ModelDescription> models = callProvider(builder.build()::listModels);
		return models.stream().filter(m -> m.type() == t).map(ModelDescription::name)
				.filter(s -> !StringUtils.containsOneOf(s, filteredNameFragments)).sorted().toList();
	}

	@Override
	public List<String> listAvailableEmbeddingModels() throws AiModelResolutionException {
		if (!StringUtils.isEmpty(embeddingModels)) {
			return parseModels(embeddingModels);
		}
		return listModelsOfType(ModelType.EMBEDDING);
	}

	/**
	 * Returns empty when no level is set, so the model's own default reasoning applies. The level
	 * string is passed through unchanged; doValidate is where it is checked against
	 * THINKING_LEVELS.
	 */
	private Optional<GeminiThinkingConfig> getThinkingConfig() {
		if (StringUtils.isEmpty(chatThinkingLevel)) {
			return Optional.empty();
		}
		return Optional.of(
				GeminiThinkingConfig.builder().thinkingLevel(chatThinkingLevel).build()
		);
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName, @NonNull ChatModelParameters parameters,
															@NonNull ChatModelListener listener)
			throws AiModelResolutionException {
		// Thinking content is both returned in responses and sent back on later turns. The single
		// listener is the only one registered, and JSON output is switched on only when the
		// parameters ask for it.
		GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder = withJson(GoogleAiGeminiStreamingChatModel
				.builder(), parameters.hasJsonOutput())
				.httpClientBuilder(createHttpClientBuilder(parameters))
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT)
				.returnThinking(true)
				.sendThinking(true)
				.listeners(List.of(listener));
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Attaches a thinking config only when a level is configured.
		getThinkingConfig().ifPresent(builder::thinkingConfig);
		return builder.build();
	}

	/** Sets the JSON response format on the given builder if {@code jsonMode} is set. */
	public static GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder withJson(
			GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder, boolean jsonMode) {
		if (jsonMode) {
			builder.responseFormat(ResponseFormat.JSON);
		}
		return builder;
	}

	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
											   @NonNull EmbeddingModelListener listener)
			throws AiModelResolutionException {
		GoogleAiEmbeddingModel.GoogleAiEmbeddingModelBuilder builder = GoogleAiEmbeddingModel.builder()
				.modelName(modelName).apiKey(apiKey).httpClientBuilder(this.createHttpClientBuilder(parameters));
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Registers the listener on the built model and returns the model that addListener yields.
		return builder.build().addListener(listener);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The rate-limit resource depends only on this option's base URL and API key; the
		// requested model parameters are ignored.
		return createApiKeyRateLimitResource(baseUrl, apiKey);
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		return extractGeminiTokenUsage(metadata.tokenUsage());
	}

	/**
	 * Converts langchain4j {@link dev.langchain4j.model.output.TokenUsage} to {@link TokenUsage}. If the model is from Gemini, it also
	 * extracts cached token counts.
	 */
	public static @NonNull TokenUsage extractGeminiTokenUsage(dev.langchain4j.model.output.TokenUsage l4jTokenUsage) {
		// Only Gemini-specific usage carries a cached-token count; any other TokenUsage goes
		// through the base class's generic conversion.
		if (l4jTokenUsage instanceof GoogleAiGeminiTokenUsage geminiTokenUsage) {
			int cacheWrite = 0; /* cacheWrite is not provided explicitly by gemini */
			int cacheRead = Objects.requireNonNullElse(geminiTokenUsage.cachedContentTokenCount(), 0);
			// Cached tokens are taken out of the input count, so the two are not counted twice.
			// For example, 1000 input tokens with 400 cached and 200 output give TokenUsage(600,
			// 200, 0, 400). Any null count is treated as 0.
			int input = Objects.requireNonNullElse(geminiTokenUsage.inputTokenCount(), 0) - cacheRead;
			int output = Objects.requireNonNullElse(geminiTokenUsage.outputTokenCount(), 0);
			return new TokenUsage(input, output, cacheWrite, cacheRead);
		} else {
			return convertTokenUsageFallback(l4jTokenUsage);
		}
	}

	@Override
	protected @Nullable String doValidate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Returns an error text, or null when valid. The API key is checked first because every
		// later step calls the API with it.
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}

		// Validate reasoning value if configured
		if (!StringUtils.isEmpty(chatThinkingLevel)) {
			// Splitting "minimal, low, medium, high" on "," leaves leading spaces, so each part is
			// trimmed to give the set {minimal, low, medium, high}.
			var validReasoningValues = CollectionUtils.mapToSet(Arrays.asList(THINKING_LEVELS.split(",")), String::trim);
			if (!validReasoningValues.contains(chatThinkingLevel)) {
				return "Invalid reasoning value: " + chatThinkingLevel + ". Possible values: " + THINKING_LEVELS;
			}
		}

		// Try listing models
		try {
			// Because of the short-circuit &&, the embedding models are listed only when the chat
			// list is empty. Validation fails only if both lists are empty.
			if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
				return "No models returned from Gemini API!";
			}
			return null;
		} catch (LangChain4jException | AiModelResolutionException e) {
			LOGGER.error("Could not connect to Gemini API", e);
			return "Could not connect to Gemini API:" + e.getMessage();
		}
	}
}
