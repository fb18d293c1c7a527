/*
 * Connects the server to Anthropic as an AI engine provider. Model names come from the configured
 * comma-separated list or, when that is empty, from the provider's model catalog. Each streaming
 * chat model gets an HTTP interceptor that rewrites every request body to add a cache-control
 * setting and the optional effort. The model is wrapped for error translation, and wrapped again
 * to emulate JSON output when structured output is disabled. Token usage is mapped to the internal
 * four-count form, and validation checks the key, the effort and that models can be listed.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.ErrorHandlingStreamingChatModel;
import com.melnevo.core.ai.utils.StructuredOutputEmulatingStreamingChatModel;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.anthropic.AnthropicModelCatalog;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.anthropic.AnthropicTokenUsage;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

@ExportToTypeScript
@Option(id = "ai-engine.anthropic", name = "Anthropic Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class AnthropicEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This is the single source for validation and its error message; doValidate splits on commas
	 * and trims, so the spaces here don't matter. The field description below spells the same list
	 * out separately and needs the same edit.
	 */
	private static final String EFFORT_VALUES = "low, medium, high, xhigh, max";

	/** Maximum number of tokens requested per response. */
	public static final int ANTHROPIC_MAX_TOKENS = 32_768;

	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(
			name = "API Key",
			description = "The API key to use for Anthropic.")
	public String apiKey;

	@JsonProperty
	@OptionFieldDescription(
			name = "Base URL (optional)",
			description = "Allows to set an explicit base URL. Leave empty for the default.")
	public String baseUrl;

	/**
	 * When non-empty, model listing returns this parsed list without contacting the provider, so
	 * validation then makes no network call.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Chat Models (optional)",
			description = "Explict list of allowed/used models (comma separated). Leave empty, to allow all models.")
	public String chatModels;

	/**
	 * true sends thinking type "adaptive" with "summarized" display; false sends "disabled" and no
	 * display value.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Thinking",
			description = "Enables adaptive thinking, which let's the model dynamically determine when and how much to use extended thinking.")
	public boolean thinking = true;

	/**
	 * The value is compared verbatim against the trimmed EFFORT_VALUES, so " high" or "High" fail
	 * validation. When empty or null, no effort is added to request bodies.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Effort (optional)",
			description = "Controls how many tokens the model uses when responding, trading off between response "
					+ "thoroughness and token efficiency. Leave empty to use the model's default. "
					+ "Possible values: low, medium, high, xhigh, max")
	public String effort;

	/**
	 * This only has an effect for requests whose parameters ask for JSON output; other requests
	 * use the error-handling model directly.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Disable Structured Output (JSON Mode)",
			description = "Many features in Melnevo require the model to produce proper JSON output. The preferred way for this is called 'structured output'. However, some providers (e.g. Amazon Bedrock) host Anthropic models in a way, where using structured output leads to an error. To prevent this, enable this feature, which then uses direct prompting as a workaround.")
	public boolean disableStructuredOutput = false;

	@Override
	public List<String> listAvailableChatModels() throws AiModelResolutionException {
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		// The catalog client comes from the model-catalog builder, so the body-rewriting
		// interceptor used for chat requests is not applied when listing models.
		AnthropicModelCatalog.Builder builder = AnthropicModelCatalog.builder()
				.apiKey(apiKey)
				.httpClientBuilder(createModelCatalogHttpClientBuilder());
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return callProvider(builder.build()::listModels).stream()
				.map(ModelDescription::name)
				.sorted()
				.toList();
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws AiModelResolutionException {

		// The output limit is ANTHROPIC_MAX_TOKENS for every model. The installed interceptor is
		// mergeCustomParameters, so each chat request body passes through the JSON rewrite below
		// before sending. Thinking is both returned to the caller and sent back with later
		// messages.
		AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.maxTokens(ANTHROPIC_MAX_TOKENS)
				.timeout(REQUEST_TIMEOUT)
				.listeners(listener)
				.httpClientBuilder(createHttpClientBuilderWithInterceptor(this::mergeCustomParameters, parameters))
				.cacheSystemMessages(true)
				.cacheTools(true)
				.thinkingType(getThinkingType())
				.thinkingDisplay(getThinkingDisplay())
				.returnThinking(true)
				.sendThinking(true);

		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}

		// Error translation wraps the provider model directly; the structured-output emulation,
		// when used, wraps the error-handling model and so sits outermost.
		ErrorHandlingStreamingChatModel chatModel = new ErrorHandlingStreamingChatModel(builder.build(),
				AnthropicEngineProviderOption::handleAnthropicExceptions);
		if (disableStructuredOutput && parameters.hasJsonOutput()) {
			return new StructuredOutputEmulatingStreamingChatModel(chatModel);
		}
		return chatModel;
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The resource depends only on base URL and API key, never on the request parameters, so
		// all models and requests sharing the same key and URL map to the same rate-limit
		// resource.
		return AiEngineProviderOptionBase.createApiKeyRateLimitResource(baseUrl, apiKey);
	}

	/**
	 * Merges all custom parameters
	 */
	private Response mergeCustomParameters(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();

		RequestBody body = request.body();
		// Requests without a body pass through unchanged.
		if (body == null) {
			return chain.proceed(request);
		}

		// The whole body is copied into memory and decoded as UTF-8; the rebuilt request keeps the
		// original method and content type.
		Buffer buffer = new Buffer();
		body.writeTo(buffer);

		try {
			String mergedBody = mergeCustomParameters(buffer.readUtf8());
			return chain.proceed(
					request.newBuilder().method(request.method(), RequestBody.create(mergedBody, body.contentType()))
							.build());
		} catch (JsonSerializationException e) {
			// The method only declares IOException, so JSON failures are wrapped and surface as a
			// failed HTTP call.
			throw new IOException(e);
		}
	}

	/**
	 * Merges custom parameters into a JSON body.
	 */
	@VisibleForTesting
	String mergeCustomParameters(String body) throws JsonSerializationException {
		// Example with effort "high": {"model":"m"} becomes
		// {"model":"m","cache_control":{"type":"ephemeral"},"output_config":{"effort":"high"}}. An
		// existing output_config object keeps its other fields, and only effort is overwritten.
		JsonNode root = JsonUtils.getJsonMapper().readTree(body);

		// This is added to every request, replacing any existing type value under cache_control.
		insertJsonValue(root, List.of("cache_control", "type"), "ephemeral");

		if (!StringUtils.isEmpty(effort)) {
			insertJsonValue(root, List.of("output_config", "effort"), effort);
		}

		return root.toString();
	}

	/**
	 * Walks the path recursively, creating missing intermediate objects and overwriting the final
	 * property. A node on the path that isn't an object, including an explicit JSON null, raises
	 * JsonSerializationException instead of being replaced.
	 */
	private static void insertJsonValue(JsonNode node, List<String> path, String value)
			throws JsonSerializationException {

		if (path.isEmpty()) {
			throw new JsonSerializationException("Can't call this with empty path!");
		}

		String propertyName = path.getFirst();

		if (!(node instanceof ObjectNode objectNode)) {
			throw new JsonSerializationException(
					"Expected node containing '" + propertyName + "'to be an object node!");
		}

		if (path.size() == 1) {
			objectNode.set(propertyName, objectNode.stringNode(value));
		} else {
			JsonNode child = objectNode.get(propertyName);
			if (child == null) {
				child = objectNode.objectNode();
				objectNode.set(propertyName, child);
			}
			insertJsonValue(child, path.subList(1, path.size()), value);
		}
	}

	private String getThinkingType() {
		if (thinking) {
			return "adaptive";
		}
		return "disabled";
	}

	private @Nullable String getThinkingDisplay() {
		if (thinking) {
			return "summarized";
		}
		return null;
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		return extractAnthropicTokenUsage(metadata.tokenUsage());
	}

	public static @NonNull TokenUsage extractAnthropicTokenUsage(dev.langchain4j.model.output.TokenUsage langChainUsage) {
		// Missing counts become 0. The constructor order is input, output, cache write, cache
		// read; for example, null input, 120 output, 2000 cache creation and null cache read give
		// (0, 120, 2000, 0).
		if (langChainUsage instanceof AnthropicTokenUsage anthropicTokenUsage) {
			int input = Objects.requireNonNullElse(anthropicTokenUsage.inputTokenCount(), 0);
			int output = Objects.requireNonNullElse(anthropicTokenUsage.outputTokenCount(), 0);
			int cacheWrite = Objects.requireNonNullElse(anthropicTokenUsage.cacheCreationInputTokens(), 0);
			int cacheRead = Objects.requireNonNullElse(anthropicTokenUsage.cacheReadInputTokens(), 0);
			return new TokenUsage(input, output, cacheWrite, cacheRead);
		} else {
			// Usage objects that aren't Anthropic-specific, including null, go to the shared
			// fallback conversion.
			return convertTokenUsageFallback(langChainUsage);
		}
	}

	@Override
	protected @Nullable String doValidate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Checks run in the order key, effort, connectivity; the first failure's message is
		// returned and later checks are skipped.
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}

		if (!StringUtils.isEmpty(effort) && !CollectionUtils.mapToSet(Arrays
				.asList(EFFORT_VALUES.split(",")), String::trim)
				.contains(effort)) {
			return "Invalid reasoning value: " + effort + ". Possible values: " + EFFORT_VALUES;
		}

		// Only LangChain4j and model-resolution errors become a validation message, after being
		// logged; other exceptions propagate to the caller.
		try {
			if (!listAvailableChatModels().isEmpty()) {
				return null;
			} else {
				return "No models returned from Anthropic API!";
			}
		} catch (LangChain4jException | AiModelResolutionException e) {
			LOGGER.error("Could not connect to Anthropic API", e);
			return "Could not connect to Anthropic API:" + e.getMessage();
		}
	}

	/**
	 * Only an HTTP 400 failure whose message contains the output_config.format validation error is
	 * turned into a hint about structured output, keeping the original as cause; every other
	 * exception is returned unchanged.
	 */
	public static LangChain4jException handleAnthropicExceptions(LangChain4jException e) {
		if (e.getCause() instanceof HttpException httpException &&
				(httpException.statusCode() == 400 && httpException.getMessage() != null && httpException.getMessage()
						.contains("ValidationException: output_config.format"))) {
			return new LangChain4jException("""
					Could not validate output format configuration. Likely you are running a model that does not support JSON mode. For example, on Amazon Bedrock, ensure that 'structured output' is supported for your model. \
					As an alternative, you can disable the 'structured output' option in the AI provider settings. \
					""", e);
		}
		return e;
	}
}
