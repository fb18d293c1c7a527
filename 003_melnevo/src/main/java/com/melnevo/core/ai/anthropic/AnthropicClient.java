/*
 * Sends one user prompt to the Anthropic messages endpoint and returns the text of the reply. The
 * constructor builds a Retrofit service whose interceptor adds the API-version and API-key headers
 * to every request. complete picks a token limit from the model name and can add a thinking
 * budget. It then posts the request, reports token usage to an optional callback and joins the
 * text blocks. getModelDisplayName uses the same service to fetch model metadata, which lets
 * callers check that a model name exists, and the private records mirror the JSON bodies.
 */
package com.melnevo.core.ai.anthropic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.authentication.ICustomAuthenticationInterceptor;

import java.io.IOException;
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

/** Client for the Anthropic LLMs. */
public class AnthropicClient implements ILlmCompleter {

	private static final String BASE_URL = "https://api.anthropic.com/v1/";
	private static final String ANTHROPIC_AUTHENTICATION_HEADER_NAME = "x-api-key";
	private static final String ANTHROPIC_VERSION_HEADER_NAME = "anthropic-version";
	private static final String ANTHROPIC_API_VERSION = "2023-06-01";
	private static final Logger LOGGER = LogManager.getLogger();

	private final String model;
	private final boolean thinking;
	private final IAnthropicService service;
	/**
	 * Passed unchanged into every request body built by complete.
	 */
	private final double temperature;
	/** Receives the number of input and output tokens used per completion. */
	private final @Nullable BiConsumer<String, Long> usageReporter;

	public AnthropicClient(String model, String apiKey, boolean thinking, double temperature,
						   @Nullable BiConsumer<String, Long> usageReporter) {
		this.model = model;
		this.service = createService(apiKey);
		this.thinking = thinking;
		this.temperature = temperature;
		this.usageReporter = usageReporter;
	}

	/** Initializes the service to execute calls to the API. */
	private static IAnthropicService createService(String apiKey) {
		// The builder is set to use no built-in authentication, so this interceptor alone puts the
		// version header and the key (under x-api-key) on each outgoing request.
		ICustomAuthenticationInterceptor interceptor = new ICustomAuthenticationInterceptor() {
			@NonNull
			@Override
			public Response intercept(Interceptor.Chain chain) throws IOException {
				return chain.proceed(chain.request().newBuilder()
						.header(ANTHROPIC_VERSION_HEADER_NAME, ANTHROPIC_API_VERSION)
						.header(ANTHROPIC_AUTHENTICATION_HEADER_NAME, apiKey)
						.build());
			}
		};
		return Retrofit.builder(BASE_URL)
				.withNoAuthentication()
				.withCustomAuthenticationInterceptor(interceptor)
				.withInteractionLogger(LOGGER)
				.create(IAnthropicService.class);
	}

	/**
	 * Maps the optional model description to its display name, so an empty result from the call
	 * stays empty.
	 */
	public Optional<String> getModelDisplayName() throws ServiceCallException {
		return Retrofit.executeServiceCall(service.getModelDescription(model))
				.map(AnthropicModelDescription::displayName);
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		// Output cap defaults to 8192 tokens, and only model names containing the 3.7-sonnet
		// substring get 64000.
		int maxTokens = 8192;
		if (model.contains("claude-3-7-sonnet")) {
			maxTokens = 64000;
		}

		// Stays null when thinking is off. When it is on, the budget is half the cap: 64000 gives
		// 32000 and 8192 gives 4096.
		AnthropicThinking thinkingConfig = null;
		if (thinking) {
			thinkingConfig = new AnthropicThinking("enabled", maxTokens / 2);
		}
		// A call that yields no body becomes a ServiceCallException, so response is never null
		// below.
		AnthropicMessagesResponse response = Retrofit.executeServiceCall(service
						.performChatCompletion(
								new AnthropicMessagesRequest(maxTokens, model, List.of(new AnthropicMessage("user", prompt)),
										temperature, thinkingConfig)))
				.orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));
		// Reported as two separate callbacks keyed "input-tokens" and "output-tokens", with the
		// int counts widened to long.
		if (usageReporter != null) {
			usageReporter.accept("input-tokens", (long) response.usage.inputTokens);
			usageReporter.accept("output-tokens", (long) response.usage.outputTokens);
		}
		// Only blocks of type "text" with non-null text are appended, in response order. Any other
		// block type is skipped, and a reply with no such blocks yields an empty string.
		StringBuilder result = new StringBuilder();
		for (var content : response.content()) {
			if ("text".equals(content.type) && content.text != null) {
				result.append(content.text);
			}
		}
		return result.toString();
	}

	/**
	 * Paths are relative to BASE_URL, so the model lookup requests models/{model} and completions
	 * post to messages.
	 */
	private interface IAnthropicService extends IRetrofitApi {

		@GET("models/{model}")
		Call<AnthropicModelDescription> getModelDescription(@Path("model") String model);

		@POST("messages")
		Call<AnthropicMessagesResponse> performChatCompletion(@Body AnthropicMessagesRequest request);
	}

	/** Simplified version of the ModelInfo object of Anthropic. */
	private record AnthropicModelDescription(String id, @JsonProperty("display_name") String displayName,
											 @JsonProperty("created_at") String createdAt, String type) {
	}

	/** Simplified version of the Anthropic Message Request Object. */
	private record AnthropicMessagesRequest(@JsonProperty("max_tokens") int maxTokens, String model,
											List<AnthropicMessage> messages, double temperature,
											AnthropicThinking thinking) {
	}

	/**
	 * Serialized as type plus budget_tokens, and complete only ever sets the type "enabled".
	 */
	private record AnthropicThinking(String type, @JsonProperty("budget_tokens") int budgetTokens) {
	}

	private record AnthropicMessage(String role, String content) {
	}

	/**
	 * complete reads both parts: content for the returned text and usage for the reporter.
	 */
	private record AnthropicMessagesResponse(List<AnthropicContent> content, AnthropicUsage usage) {
	}

	private record AnthropicContent(String type, String text) {
	}

	private record AnthropicUsage(@JsonProperty("input_tokens") int inputTokens,
								  @JsonProperty("output_tokens") int outputTokens) {
	}
}
