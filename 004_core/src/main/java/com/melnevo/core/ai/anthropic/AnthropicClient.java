/*
 * Sends a prompt to Anthropic's Messages API through a Retrofit service and returns the
 * concatenated text of the reply. The constructor builds the service once, with an interceptor
 * that adds the version and API key headers to each request. complete turns each non-null prompt
 * part into its own text block inside one user message, picks an output token cap from the model
 * name, optionally enables thinking with half that cap as budget, and reports token usage to the
 * optional reporter before collecting the text blocks. getModelDisplayName reuses the same service
 * to read model metadata.
 */
package com.melnevo.core.ai.anthropic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.authentication.ICustomAuthenticationInterceptor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Implements support for Anthropic services on the Melnevo side.
 */
public class AnthropicClient implements ILlmCompleter {

	private static final String BASE_URL = "https://api.anthropic.com/v1/";
	private static final String ANTHROPIC_AUTHENTICATION_HEADER_NAME = "x-api-key";
	private static final String ANTHROPIC_VERSION_HEADER_NAME = "anthropic-version";
	private static final String ANTHROPIC_API_VERSION = "2023-06-01";
	private static final Logger LOGGER = LogManager.getLogger();

	private final String model;
	private final boolean thinking;
	private final IAnthropicService service;
	private final double temperature;
	private final @Nullable BiConsumer<String, Long> usageReporter;

	public AnthropicClient(String model, String apiKey, boolean thinking, double temperature,
			@Nullable BiConsumer<String, Long> usageReporter) {
		this.model = model;
		this.service = createService(apiKey);
		this.thinking = thinking;
		this.temperature = temperature;
		this.usageReporter = usageReporter;
	}

	private static IAnthropicService createService(String apiKey) {
		// OkHttp's header() replaces any existing value with the same name, so these two headers
		// are set exactly once per request; the key comes from the constructor argument.
		ICustomAuthenticationInterceptor authenticationInterceptor = new ICustomAuthenticationInterceptor() {
			@Override
			public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
				return chain.proceed(chain.request().newBuilder()
						.header(ANTHROPIC_VERSION_HEADER_NAME, ANTHROPIC_API_VERSION)
						.header(ANTHROPIC_AUTHENTICATION_HEADER_NAME, apiKey)
						.build());
			}
		};
		return Retrofit.builder(BASE_URL)
				.withNoAuthentication() // no basic auth, since backend expects different one
				.withCustomAuthenticationInterceptor(authenticationInterceptor)
				.withInteractionLogger(LOGGER)
				.create(IAnthropicService.class);
	}

	/**
	 * An empty result from the call stays empty after mapping to the display name.
	 */
	public Optional<String> getModelDisplayName() throws ServiceCallException {
		return Retrofit.executeServiceCall(service.getModelDescription(model))
				.map(AnthropicModelDescription::displayName);
	}

	@Override
	public String complete(LlmPrompt prompt) throws ServiceCallException {
		// Default cap; the substring match means any model id containing that name, including
		// dated variants, gets 64000 instead.
		int maxTokens = 8192;
		if (model.contains("claude-3-7-sonnet")) {
			// Larger output limit for this model
			maxTokens = 64000;
		}

		AnthropicThinking thinkingConfiguration = null;
		if (thinking) {
			// The budget is half the output cap, so 8192 gives 4096 and 64000 gives 32000; when
			// thinking is off the request's thinking field stays null.
			thinkingConfiguration = new AnthropicThinking("enabled", maxTokens / 2);
		}
		// One user turn only: e.g. a prompt with text and two attachments becomes three text
		// blocks in that order, with null parts already dropped by streamPromptParts.
		List<AnthropicMessage> messages = Collections
				.singletonList(new AnthropicMessage("user",
						prompt.streamPromptParts().map(part -> new AnthropicContent("text", part)).toList()));
		AnthropicMessagesResponse response = Retrofit
				.executeServiceCall(service.performChatCompletion(
						new AnthropicMessagesRequest(maxTokens, model, messages, temperature, thinkingConfiguration)))
				.orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));
		if (usageReporter != null) {
			// The int counts are widened to long to fit the reporter's type; the keys are fixed
			// strings.
			usageReporter.accept("input-tokens", (long) response.usage.inputTokens);
			usageReporter.accept("output-tokens", (long) response.usage.outputTokens);
		}

		StringBuilder resultBuilder = new StringBuilder();
		// Text blocks are joined with no separator, in the order the response lists them.
		for (AnthropicContent content : response.content()) {
			// Only text blocks are collected; thinking blocks are ignored
			if ("text".equals(content.type) && content.text != null) {
				resultBuilder.append(content.text);
			}
		}
		return resultBuilder.toString();
	}

	/**
	 * Both paths resolve against BASE_URL, so the model id is inserted as a path segment under
	 * models.
	 */
	private interface IAnthropicService extends IRetrofitApi {
		@GET("models/{model}")
		Call<AnthropicModelDescription> getModelDescription(@Path("model") String modelId);

		@POST("messages")
		Call<AnthropicMessagesResponse> performChatCompletion(@Body AnthropicMessagesRequest request);

	}

	/**
	 * Maps the model lookup response; only displayName is read by this class.
	 */
	private record AnthropicModelDescription(
			String id,
			@JsonProperty("display_name") String displayName,
			@JsonProperty("created_at") String createdAt,
			String type) {
	}

	/**
	 * Field names and the two JsonProperty renames define the JSON body sent to the messages
	 * endpoint.
	 */
	private record AnthropicMessagesRequest(
			@JsonProperty("max_tokens") int maxTokens,
			String model,
			List<AnthropicMessage> messages,
			double temperature,
			AnthropicThinking thinking) {
	}

	private record AnthropicThinking(String type, @JsonProperty("budget_tokens") int budgetTokens) {
	}

	private record AnthropicMessage(String role, List<AnthropicContent> content) {
	}

	private record AnthropicMessagesResponse(
			List<AnthropicContent> content,
			AnthropicUsage usage) {
	}

	/**
	 * Shared by request and response; in responses text may be null for non-text blocks, which
	 * complete skips.
	 */
	private record AnthropicContent(String type, String text) {
	}

	private record AnthropicUsage(@JsonProperty("input_tokens") int inputTokens,
	                              @JsonProperty("output_tokens") int outputTokens) {
	}
}
