/*
 * Holds the settings for OpenAI or a compatible endpoint at an optional base URL, and builds
 * LangChain4j chat, streaming chat and embedding clients from them. When a model list field is
 * empty, the available models are fetched live from the API's model catalog and filtered by name.
 * Otherwise the configured list is used as is. The API key is always passed to the builders. The
 * base URL and reasoning effort are applied only when non-empty, which leaves the library defaults
 * in place. validate checks the key and reasoning value offline, then lists models, which contacts
 * the API whenever a list it reads is left empty.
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
import dev.langchain4j.model.catalog.ModelCatalog;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiModelCatalog;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configures an OpenAI AI engine. */
@ExportToTypeScript
@Option(
		id = "ai-engine.openai",
		name = "OpenAI Provider",
		visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT,
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AI,
		orderingHint = 3000
)
@IndexValueClass(containedInBackup = true)
public class OpenAiEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * One string serves both the field description shown to users and, split on commas and
	 * trimmed, the set of values validate accepts.
	 */
	private static final String REASONING_VALUES = "none, low, medium, high, xhigh";

	@JsonProperty("apiKey")
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for OpenAI.")
	public String apiKey;

	@JsonProperty("baseUrl")
	@OptionFieldDescription(
			name = "Base URL (optional)",
			description = "Allows to set an explicit base URL. Leave empty for the default."
	)
	public String baseUrl;

	@JsonProperty("chatModels")
	@OptionFieldDescription(
			name = "Chat Models (optional)",
			description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models."
	)
	public String chatModels;

	@JsonProperty("chatReasoning")
	@OptionFieldDescription(
			name = "Reasoning Effort (optional)",
			description = "The reasoning parameter guides the model on how much to think when performing a task. Leave empty to use the model's default. Possible values: " + REASONING_VALUES
	)
	public String chatReasoning;

	@JsonProperty("embeddingModels")
	@OptionFieldDescription(
			name = "Embedding Models (optional)",
			description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models."
	)
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() {
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}

		// A new catalog client and API request are made on every call, and the names are returned
		// in natural String order.
		return createModelCatalog().listModels()
				.stream()
				.map(ModelDescription::name)
				.filter(OpenAiEngineProviderOption::isChatModel)
				.sorted()
				.toList();
	}

	/**
	 * Exclusions run before the prefix test: "omni-moderation-latest" starts with "o" but is
	 * dropped for "omni". "gpt-4o-audio-preview" is dropped for "audio", "o3-mini" is kept, and
	 * "davinci-002" fails both prefixes.
	 */
	private static boolean isChatModel(String name) {
		if (StringUtils.containsOneOf(name, "realtime", "image", "omni", "audio", "search", "transcribe", "tts")) {
			return false;
		}
		return name.startsWith("gpt") || name.startsWith("o");
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		if (!StringUtils.isEmpty(embeddingModels)) {
			return parseModels(embeddingModels);
		}

		// Keeps names containing "embedding", for example "text-embedding-3-small", and uses the
		// same sorting as the chat list.
		return createModelCatalog().listModels()
				.stream()
				.map(ModelDescription::name)
				.filter(name -> name.contains("embedding"))
				.sorted()
				.toList();
	}

	/**
	 * The key is set unconditionally, while the base URL overrides the library default only when
	 * given. This matches the three create methods so that listing and calling reach the same
	 * endpoint.
	 */
	private ModelCatalog createModelCatalog() {
		OpenAiModelCatalog.Builder builder = OpenAiModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return builder.build();
	}

	@Override
	public ChatModel createChatModel(String modelName, ChatModelParameters parameters) {
		OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// The value is passed through unchecked; only validate compares it against
		// REASONING_VALUES.
		if (!StringUtils.isEmpty(chatReasoning)) {
			builder.reasoningEffort(chatReasoning);
		}
		return builder.build();
	}

	@Override
	public StreamingChatModel createStreamingChatModel(String modelName, ChatModelParameters parameters) {
		OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = OpenAiStreamingChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		if (!StringUtils.isEmpty(chatReasoning)) {
			builder.reasoningEffort(chatReasoning);
		}
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(String modelName, EmbeddingModelParameters parameters) {
		OpenAiEmbeddingModel.OpenAiEmbeddingModelBuilder builder = OpenAiEmbeddingModel.builder().modelName(modelName).apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Unlike the chat builders, no timeout is set here, so the library's own default applies.
		return builder.build();
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		// The match is exact after trimming only the allowed values. "high" passes, while "High"
		// or " high" fail because a String set compares with equals.
		if (!StringUtils.isEmpty(chatReasoning) && !CollectionUtils
				.mapToSet(Arrays.asList(REASONING_VALUES.split(",")), String::trim)
				.contains(chatReasoning)) {
			return "Invalid reasoning value: " + chatReasoning + ". Possible values: " + REASONING_VALUES;
		}
		try {
			// With the && short-circuit, the embedding list is fetched only when the chat list is
			// empty. So with chatModels configured, this check makes no network call at all.
			if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
				return "No models returned from OpenAI API!";
			}
		} catch (LangChain4jException e) {
			LOGGER.error("Could not connect to OpenAI API", e);
			return "Could not connect to OpenAI API:" + e.getMessage();
		}
		return null;
	}
}
