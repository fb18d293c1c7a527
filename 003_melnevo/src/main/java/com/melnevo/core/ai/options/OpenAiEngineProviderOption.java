/*
 * Connects the application to OpenAI or an OpenAI-compatible endpoint: it lists chat and embedding
 * models, builds streaming chat and embedding clients, converts reported token usage and checks
 * its own settings. Model listing returns the configured comma-separated list when one is set, and
 * otherwise queries the provider's model catalog and filters the names. Chat clients use either
 * the completions or the responses API, chosen by useCompletionsApi. Every client and catalog
 * builder gets the same API key, plus the base URL when one is set. Token usage is read first from
 * the raw JSON of the response, then from the library's usage object, then from the base-class
 * fallback.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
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
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEvent;
import dev.langchain4j.model.catalog.ModelCatalog;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.openai.OpenAiChatResponseMetadata;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiModelCatalog;
import dev.langchain4j.model.openai.OpenAiResponsesChatResponseMetadata;
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder;
import dev.langchain4j.model.openai.OpenAiTokenUsage;

import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Configuration for an OpenAI-like AI engine provider. */
@ExportToTypeScript
@Option(id = OpenAiEngineProviderOption.OPTION_ID, name = "OpenAI and Compatible Providers", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class OpenAiEngineProviderOption extends AiEngineProviderOptionBase {

	public static final String OPTION_ID = "ai-engine.openai";

	@Serial
	private static final long serialVersionUID = 1;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used twice: shown to users in the field description, and split on commas and trimmed in
	 * doValidate, so editing this string changes both the help text and the accepted values.
	 */
	private static final String REASONING_VALUES = "none, low, medium, high, xhigh";

	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for OpenAI or the compatible endpoint.")
	public String apiKey;

	@JsonProperty
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL, which is how OpenAI-compatible third-party or self-hosted endpoints are connected. Leave empty for the default.")
	public String baseUrl;

	/**
	 * When non-empty, listAvailableChatModels returns the parsed list without contacting the
	 * provider.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String chatModels;

	@JsonProperty
	@OptionFieldDescription(name = "Reasoning Effort (optional)", description = "The reasoning parameter guides the model on how much to think when performing a task. Leave empty to use the model's default. Possible values: " + REASONING_VALUES)
	public String chatReasoning;

	@JsonProperty
	@OptionFieldDescription(name = "Embedding Models (optional)", description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String embeddingModels;

	/**
	 * Defaults to false, which selects the responses API in doCreateStreamingChatModel.
	 */
	@JsonProperty("useCompletionsApi")
	@OptionFieldDescription(name = "Use (old) completions endpoint", description = "By default, this provider uses the more modern responses endpoint of the API. However, third-party providers might still rely on the completions endpoint. Activate this option, to support those legacy providers.")
	public boolean useCompletionsApi = false;

	@Override
	public List<String> listAvailableChatModels() throws AiModelResolutionException {
		// A configured list takes precedence over the catalog. As a result doValidate can pass
		// without any network call when this list parses to something non-empty.
		if (!StringUtils.isEmpty(this.chatModels)) {
			return parseModels(this.chatModels);
		}
		// A new catalog client is built on every call; names are filtered with isChatModel and
		// then sorted alphabetically.
		return callProvider(createModelCatalog()::listModels).stream().map(ModelDescription::name)
				.filter(OpenAiEngineProviderOption::isChatModel).sorted().toList();
	}

	private static boolean isChatModel(String name) {
		// The marker check runs before the prefix check, so a name such as "gpt-4o-audio-preview"
		// is rejected even though it starts with "gpt". A name starting with "o" is kept only if
		// it has none of these markers.
		if (StringUtils.containsOneOf(name, "realtime", "image", "omni", "audio", "search", "transcribe", "tts")) {
			return false;
		}
		// Accepts names starting with "gpt" or "o", so "o3-mini" passes, while
		// "text-embedding-3-small" starts with neither and is rejected.
		return name.startsWith("gpt") || name.startsWith("o");
	}

	@Override
	public List<String> listAvailableEmbeddingModels() throws AiModelResolutionException {
		if (!StringUtils.isEmpty(this.embeddingModels)) {
			return parseModels(this.embeddingModels);
		}
		// Keeps any name containing "embedding" anywhere, for example "text-embedding-3-small".
		return callProvider(createModelCatalog()::listModels).stream().map(ModelDescription::name)
				.filter(it -> it.contains("embedding")).sorted().toList();
	}

	private ModelCatalog createModelCatalog() throws AiModelResolutionException {
		OpenAiModelCatalog.Builder builder = OpenAiModelCatalog.builder().apiKey(this.apiKey)
				.httpClientBuilder(createModelCatalogHttpClientBuilder());
		// The base URL is set only when configured, so the library's default endpoint applies
		// otherwise.
		if (!StringUtils.isEmpty(this.baseUrl)) {
			builder.baseUrl(this.baseUrl);
		}
		return builder.build();
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws AiModelResolutionException {
		if (useCompletionsApi) {
			return createStreamingChatModelForCompletionsApi(modelName, listener, parameters);
		} else {
			return createStreamingChatModelForResponsesApi(modelName, listener, parameters);
		}
	}

	private StreamingChatModel createStreamingChatModelForCompletionsApi(String modelName, ChatModelListener listener,
			ChatModelParameters parameters) throws AiModelResolutionException {
		// JSON mode goes through withJson because the builder type matches. Only this builder sets
		// REQUEST_TIMEOUT.
		OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = withJson(OpenAiStreamingChatModel.builder(),
				parameters.hasJsonOutput()).httpClientBuilder(createHttpClientBuilder(parameters)).modelName(modelName)
				.apiKey(apiKey).timeout(REQUEST_TIMEOUT).listeners(listener);
		if (!StringUtils.isEmpty(this.baseUrl)) {
			builder.baseUrl(this.baseUrl);
		}

		// The reasoning effort is passed through as text; doValidate has already checked it
		// against REASONING_VALUES.
		if (!StringUtils.isEmpty(this.chatReasoning)) {
			builder.reasoningEffort(this.chatReasoning);
		}

		return builder.build();
	}

	/**
	 * Returns the same builder so calls can be chained. When jsonMode is false, the builder is
	 * returned unchanged.
	 */
	public static OpenAiStreamingChatModelBuilder withJson(OpenAiStreamingChatModelBuilder builder, boolean jsonMode) {
		if (jsonMode) {
			builder.strictJsonSchema(true);
			builder.responseFormat(ResponseFormat.JSON);
		}
		return builder;
	}

	private OpenAiResponsesStreamingChatModel createStreamingChatModelForResponsesApi(String modelName,
			ChatModelListener listener, ChatModelParameters parameters) throws AiModelResolutionException {
		OpenAiResponsesStreamingChatModel.Builder builder = OpenAiResponsesStreamingChatModel.builder()
				.httpClientBuilder(createHttpClientBuilder(parameters)).modelName(modelName).apiKey(apiKey)
				.listeners(listener);
		// Repeats the withJson settings inline because the responses builder is a different type
		// from the one withJson accepts.
		if (parameters.hasJsonOutput()) {
			builder.strictJsonSchema(true);
			builder.responseFormat(ResponseFormat.JSON);
		}
		if (!StringUtils.isEmpty(this.baseUrl)) {
			builder.baseUrl(this.baseUrl);
		}
		if (!StringUtils.isEmpty(this.chatReasoning)) {
			builder.reasoningEffort(this.chatReasoning);
		}
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
			@NonNull EmbeddingModelListener listener) throws AiModelResolutionException {
		OpenAiEmbeddingModel.OpenAiEmbeddingModelBuilder builder = OpenAiEmbeddingModel.builder().modelName(modelName)
				.apiKey(apiKey).httpClientBuilder(createHttpClientBuilder(parameters));
		if (!StringUtils.isEmpty(this.baseUrl)) {
			builder.baseUrl(this.baseUrl);
		}
		// The listener is attached to the built model instead of being passed to the builder.
		return builder.build().addListener(listener);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The parameters are ignored; the rate-limit resource depends only on the base URL and API
		// key.
		return createApiKeyRateLimitResource(this.baseUrl, this.apiKey);
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		return extractOpenAiTokenUsage(metadata);
	}

	/**
	 * Extracts the token usage from OpenAI response metadata, preferring the raw response over the metadata's token
	 * usage.
	 */
	public static @NonNull TokenUsage extractOpenAiTokenUsage(ChatResponseMetadata metadata) {
		// Both OpenAI metadata types are tried against their raw response first. If no usage can
		// be parsed there, control falls through to the library's token-usage object.
		if (metadata instanceof OpenAiChatResponseMetadata chatResponseMetadata) {
			Optional<TokenUsage> tokenUsage = extractTokenUsageFromResponse(chatResponseMetadata.rawHttpResponse(),
					chatResponseMetadata.rawServerSentEvents());
			if (tokenUsage.isPresent()) {
				return tokenUsage.get();
			}
		}
		if (metadata instanceof OpenAiResponsesChatResponseMetadata chatResponseMetadata) {
			Optional<TokenUsage> tokenUsage = extractTokenUsageFromResponse(chatResponseMetadata.rawHttpResponse(),
					chatResponseMetadata.rawServerSentEvents());
			if (tokenUsage.isPresent()) {
				return tokenUsage.get();
			}
		}
		if (metadata.tokenUsage() instanceof OpenAiTokenUsage openAiTokenUsage) {
			// The library usage object has no cache-write count, so it stays 0.
			int cacheWrite = 0;
			int cacheRead = 0;
			if (openAiTokenUsage.inputTokensDetails() != null) {
				cacheRead = Objects.requireNonNullElse(openAiTokenUsage.inputTokensDetails().cachedTokens(), 0);
			}
			// Cached tokens are taken out of the input count. Example: 1000 input tokens with 400
			// cached gives input 600 and cacheRead 400, with output as reported.
			int input = Objects.requireNonNullElse(openAiTokenUsage.inputTokenCount(), 0) - cacheRead;
			// reasoning tokens are included in output tokens
			int output = Objects.requireNonNullElse(openAiTokenUsage.outputTokenCount(), 0);

			return new TokenUsage(input, output, cacheWrite, cacheRead);
		}
		// Reached when the usage is not an OpenAiTokenUsage.
		return convertTokenUsageFallback(metadata.tokenUsage());
	}

	/**
	 * Tries to recreate the token usage from the raw HTTP response body or, failing that, from the last server-sent
	 * event.
	 */
	private static Optional<TokenUsage> extractTokenUsageFromResponse(SuccessfulHttpResponse successfulHttpResponse,
			List<ServerSentEvent> serverSentEvents) {
		// A non-streaming body carries usage at the top-level "usage" key. Otherwise the data of
		// the last server-sent event is read at path "response" then "usage".
		Optional<TokenUsage> result = extractTokenUsageFromResponse(successfulHttpResponse.body(), "usage");
		if (result.isPresent()) {
			return result;
		}
		if (!CollectionUtils.isNullOrEmpty(serverSentEvents)) {
			return extractTokenUsageFromResponse(serverSentEvents.getLast().data(), "response", "usage");
		}
		return Optional.empty();
	}

	private static Optional<TokenUsage> extractTokenUsageFromResponse(String body, String... pathSegments) {
		// Only bodies that begin with "{" are parsed. Null bodies and non-JSON bodies, such as
		// event-stream text, yield empty.
		if (body != null && body.startsWith("{")) {
			JsonNode node;
			try {
				node = JsonUtils.deserializeFromJson(body);
			} catch (JsonSerializationException e) {
				return Optional.empty();
			}
			// Walks the path one key at a time; a missing key yields empty, so the caller moves on
			// to its next source.
			for (String segment : pathSegments) {
				node = node.get(segment);
				if (node == null) {
					return Optional.empty();
				}
			}
			return parseUsageFromJson(node);
		}
		return Optional.empty();
	}

	private static @NonNull Optional<TokenUsage> parseUsageFromJson(JsonNode usageNode) {
		JsonNode inputTokensNode = usageNode.get("input_tokens");
		JsonNode outputTokensNode = usageNode.get("output_tokens");
		// Both counts must be present, or nothing is returned. Jackson's asInt gives 0 for
		// non-numeric values.
		if (inputTokensNode != null && outputTokensNode != null) {
			int inputTokens = inputTokensNode.asInt();
			int outputTokens = outputTokensNode.asInt();
			int inputTokensWrittenToCache = 0;
			int inputTokensReadFromCache = 0;
			JsonNode inputTokensDetails = usageNode.get("input_tokens_details");
			if (inputTokensDetails != null) {
				JsonNode cacheWriteTokens = inputTokensDetails.get("cache_write_tokens");
				if (cacheWriteTokens != null) {
					inputTokensWrittenToCache = cacheWriteTokens.asInt();
					// Each cache count is subtracted from the input so that the buckets don't
					// overlap. Example: input_tokens 1000, cache_write_tokens 200 and
					// cached_tokens 300 give input 500, write 200 and read 300.
					inputTokens -= inputTokensWrittenToCache;
				}
				JsonNode cachedTokens = inputTokensDetails.get("cached_tokens");
				if (cachedTokens != null) {
					inputTokensReadFromCache = cachedTokens.asInt();
					inputTokens -= inputTokensReadFromCache;
				}
			}
			return Optional.of(
					new TokenUsage(inputTokens, outputTokens, inputTokensWrittenToCache, inputTokensReadFromCache));
		}
		return Optional.empty();
	}

	@Override
	protected @Nullable String doValidate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Checks run in order from cheapest to most costly: the key, then the reasoning value,
		// then live calls to the provider. A null result means the option is valid.
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		if (!StringUtils.isEmpty(chatReasoning)) {
			// Matching is exact and case-sensitive after trimming, so "High" or "max" is rejected.
			if (!CollectionUtils.mapToSet(Arrays.asList(REASONING_VALUES.split(",")), String::trim)
					.contains(chatReasoning)) {
				return "Invalid reasoning value: " + chatReasoning + ". Possible values: " + REASONING_VALUES;
			}
		}
		try {
			// just call all of these, which should call the API
			if (!listAvailableChatModels().isEmpty()) {
				return null;
			}
			if (!listAvailableEmbeddingModels().isEmpty()) {
				return null;
			}
			return "No models returned from OpenAI API!";
		} catch (LangChain4jException | AiModelResolutionException e) {
			LOGGER.error("Could not connect to OpenAI API", e);
			return "Could not connect to OpenAI API:" + e.getMessage();
		}
	}

}
