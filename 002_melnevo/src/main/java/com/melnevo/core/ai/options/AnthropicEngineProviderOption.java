/*
 * Configures one Anthropic provider instance and turns its stored fields into LangChain4j clients.
 * The key, optional base URL, thinking flag and effort are read on every call, so catalog, chat
 * and streaming clients are built fresh from the current field values. Both chat factories share
 * getThinkingType and determineCustomParameters, so the two clients send the same thinking and
 * effort settings. validate checks the key and effort first, then calls listAvailableChatModels,
 * which contacts the API only when no explicit model list is set.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.anthropic.AnthropicModelCatalog;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * AI provider using the Anthropic API.
 */
@ExportToTypeScript
@Option(id = AiEngineProviderOptionBase.OPTION_ID_PREFIX + "anthropic", name = "Anthropic Provider", visibilityFeatureToggle = EFeatureToggle.AI_SUPPORT, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class AnthropicEngineProviderOption extends AiEngineProviderOptionBase {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Single source for the allowed effort values: it appears in the effort field's description
	 * and is split on commas in validate, so adding a value here updates both.
	 */
	private static final String EFFORT_VALUES = "low, medium, high, xhigh, max";

	/**
	 * Output token cap applied to the non-streaming client built by createChatModel.
	 */
	public static final int ANTHROPIC_MAX_TOKENS = 16_384;

	@JsonProperty("apiKey")
	@OptionFieldDescription(name = "API Key", description = "The API key to use for Anthropic.")
	@PasswordOption
	public String apiKey;

	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL. Leave empty for the default.")
	public String baseUrl;

	@JsonProperty("chatModels")
	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String chatModels;

	@JsonProperty("thinking")
	@OptionFieldDescription(name = "Thinking", description = "Enables adaptive thinking, which let's the model dynamically determine when and how much to use extended thinking.")
	public boolean thinking = true;

	@JsonProperty("effort")
	@OptionFieldDescription(name = "Effort (optional)", description = "Controls how many tokens the model uses when responding, trading off between response thoroughness and token efficiency. Leave empty to use the model's default. Possible values: " + EFFORT_VALUES)
	public String effort;

	@Override
	public List<String> listAvailableChatModels() {
		// A non-empty explicit list wins and no request is made, e.g. "model-a; model-b," yields
		// [model-a, model-b]. Otherwise the catalog is queried with the key and optional base URL,
		// and its names are returned sorted.
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		AnthropicModelCatalog.Builder builder = AnthropicModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return builder.build().listModels().stream().map(ModelDescription::name).sorted().toList();
	}

	@Override
	public ChatModel createChatModel(String modelName, ChatModelParameters parameters) {
		AnthropicChatModel.AnthropicChatModelBuilder builder = AnthropicChatModel.builder().modelName(modelName)
				.apiKey(apiKey)
				.maxTokens(ANTHROPIC_MAX_TOKENS)
				.timeout(REQUEST_TIMEOUT)
				.cacheSystemMessages(true)
				.cacheTools(true);
		// The base URL is set only when configured, so the library default stays in effect
		// otherwise.
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// The thinking type is always set, so turning the option off sends "disabled" instead of
		// leaving it to the model's default.
		builder.thinkingType(getThinkingType());
		determineCustomParameters().ifPresent(builder::customParameters);
		return builder.build();
	}

	@Override
	public StreamingChatModel createStreamingChatModel(String modelName, ChatModelParameters parameters) {
		AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.timeout(REQUEST_TIMEOUT)
				.cacheSystemMessages(true)
				.cacheTools(true);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		builder.thinkingType(getThinkingType());
		determineCustomParameters().ifPresent(builder::customParameters);
		return builder.build();
	}

	/**
	 * Wraps the effort as {"output_config": {"effort": value}} for the request's custom
	 * parameters. With no effort set, nothing is added and the model default applies.
	 */
	private Optional<Map<String, Object>> determineCustomParameters() {
		if (StringUtils.isEmpty(effort)) {
			return Optional.empty();
		}
		return Optional.of(Map.of("output_config", Map.of("effort", effort)));
	}

	private String getThinkingType() {
		if (thinking) {
			return "adaptive";
		}
		return "disabled";
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		// The effort must equal one of the trimmed values exactly, so "high" passes while "High"
		// or "ultra" is rejected.
		if (!StringUtils.isEmpty(effort) && !CollectionUtils
				.mapToSet(Arrays.asList(EFFORT_VALUES.split(",")), String::trim).contains(effort)) {
			return "Invalid reasoning value: " + effort + ". Possible values: " + EFFORT_VALUES;
		}
		// Listing models doubles as a connectivity check. With an explicit model list no API call
		// is made, so only the key and effort are really checked. Returning null marks the
		// configuration as valid.
		try {
			if (!listAvailableChatModels().isEmpty()) {
				return null;
			}
			return "No models returned from Anthropic API!";
		} catch (LangChain4jException exception) {
			LOGGER.error("Could not connect to Anthropic API", exception);
			return "Could not connect to Anthropic API:" + exception.getMessage();
		}
	}

}
