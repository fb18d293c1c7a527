/*
 * Configures one Gemini provider instance and builds LangChain4j chat, streaming chat and
 * embedding clients from its stored key, optional base URL and thinking level. Model names come
 * either from explicit comma- or semicolon-separated lists or, when those are empty, from the
 * Gemini model catalog, which listModelsOfType filters by model type and excluded name fragments.
 * Both chat factories share getThinkingConfig, so they send the same thinking level. validate
 * checks the key and level before using the model listings as a connection test.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.catalog.ModelType;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.googleai.GeminiThinkingConfig;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiModelCatalog;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;

import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * AI provider using the Gemini API.
 */
@ExportToTypeScript
@Option(id = AiEngineProviderOptionBase.OPTION_ID_PREFIX + "gemini", name = "Gemini Provider", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class GeminiEngineProviderOption extends AiEngineProviderOptionBase {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Allowed thinking levels, shown in the field description and split on commas in validate, so
	 * both stay in step.
	 */
	private static final String THINKING_LEVELS = "minimal, low, medium, high";

	@JsonProperty("apiKey")
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for the Gemini API.")
	public String apiKey;

	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL. Leave empty for the default.")
	public String baseUrl;

	@JsonProperty("chatModels")
	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String chatModels;

	@JsonProperty("chatThinkingLevel")
	@OptionFieldDescription(name = "Thinking Level (optional)", description = "The thinking level parameter, recommended for Gemini 3 models and onwards, lets you control reasoning behavior. Leave empty to use the model's default. Possible values: "
			+ THINKING_LEVELS)
	public String chatThinkingLevel;

	@JsonProperty("embeddingModels")
	@OptionFieldDescription(name = "Embedding Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() {
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		// Besides keeping only CHAT models, the listing drops every name for which
		// StringUtils.containsOneOf finds one of these fragments.
		return listModelsOfType(ModelType.CHAT, "audio", "computer-use", "tts", "image", "banana", "embedding",
				"antigravity", "robotics", "lyria");
	}

	/**
	 * Queries the catalog on each call with the configured key and optional base URL. It keeps
	 * models whose type equals modelType, removes names matched against the fragments, and returns
	 * the rest sorted.
	 */
	private @NonNull List<String> listModelsOfType(ModelType modelType, String... filteredNameFragments) {
		GoogleAiGeminiModelCatalog.Builder builder = GoogleAiGeminiModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		List<ModelDescription> models = builder.build()
				.listModels();
		return models.stream()
				.filter(model -> model.type() == modelType)
				.map(ModelDescription::name)
				.filter(name -> !StringUtils.containsOneOf(name, filteredNameFragments))
				.sorted()
				.toList();
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		// An explicit list skips the catalog. Otherwise only EMBEDDING models are returned, with
		// no name fragments excluded.
		if (!StringUtils.isEmpty(embeddingModels)) {
			return parseModels(embeddingModels);
		}
		return listModelsOfType(ModelType.EMBEDDING);
	}

	@Override
	public ChatModel createChatModel(String modelName, ChatModelParameters parameters) {
		GoogleAiGeminiChatModel.GoogleAiGeminiChatModelBuilder builder = GoogleAiGeminiChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// A thinking config is sent only when a level is configured; otherwise the builder keeps
		// the model's default.
		getThinkingConfig().ifPresent(builder::thinkingConfig);

		return builder.build();
	}

	private Optional<GeminiThinkingConfig> getThinkingConfig() {
		if (StringUtils.isEmpty(chatThinkingLevel)) {
			return Optional.empty();
		}
		// The level string is passed through unchanged. validate limits it to THINKING_LEVELS, so
		// "low" passes but "LOW" does not.
		return Optional.of(GeminiThinkingConfig.builder().thinkingLevel(chatThinkingLevel).build());
	}

	@Override
	public StreamingChatModel createStreamingChatModel(String modelName, ChatModelParameters parameters) {
		GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder = GoogleAiGeminiStreamingChatModel
				.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		getThinkingConfig().ifPresent(builder::thinkingConfig);
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(String modelName, EmbeddingModelParameters parameters) {
		// Embedding clients get only the model name, key and optional base URL. REQUEST_TIMEOUT
		// and the thinking level are applied to the chat clients alone.
		GoogleAiEmbeddingModel.GoogleAiEmbeddingModelBuilder builder = GoogleAiEmbeddingModel.builder()
				.modelName(modelName)
				.apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return builder.build();
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		if (!StringUtils.isEmpty(chatThinkingLevel) && !CollectionUtils
				.mapToSet(Arrays.asList(THINKING_LEVELS.split(",")), String::trim)
				.contains(chatThinkingLevel)) {
			return "Invalid reasoning value: " + chatThinkingLevel + ". Possible values: " + THINKING_LEVELS;
		}
		try {
			// The configuration is valid if either listing is non-empty. The || evaluates the
			// embedding listing only when no chat models were found, so at most two catalog
			// queries are made, and none when both explicit lists are set.
			if (!listAvailableChatModels().isEmpty() || !listAvailableEmbeddingModels().isEmpty()) {
				return null;
			}
			return "No models returned from Gemini API!";
		} catch (LangChain4jException exception) {
			LOGGER.error("Could not connect to Gemini API", exception);
			return "Could not connect to Gemini API:" + exception.getMessage();
		}
	}

}
