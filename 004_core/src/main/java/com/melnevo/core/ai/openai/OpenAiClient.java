/*
 * Calls the OpenAI REST API with bearer authentication to run single-message chat completions and
 * to look up model metadata. The constructor builds the Retrofit service once from the API key.
 * complete sends the prompt as one user message, passes token usage to the optional callback and
 * returns the text of the first choice. The private records mirror the JSON request and response
 * bodies.
 */
package com.melnevo.core.ai.openai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class OpenAiClient implements ILlmCompleter {

	private static final String BASE_URL = "https://api.openai.com/v1/";
	private static final Logger LOGGER = LogManager.getLogger();

	private final String model;
	private final IOpenAiService service;
	private final double temperature;
	/**
	 * Called with the name and value of the usage counter to report after every completion
	 */
	private final @Nullable BiConsumer<String, Long> usageReporter;

	public OpenAiClient(String model, String apiKey, double temperature,
			@Nullable BiConsumer<String, Long> usageReporter) {
		this.model = model;
		this.service = createService(apiKey);
		this.temperature = temperature;
		this.usageReporter = usageReporter;
	}

	private static IOpenAiService createService(String apiKey) {
		return Retrofit.builder(BASE_URL).withBearerAuthentication(apiKey).withInteractionLogger(LOGGER)
				.create(IOpenAiService.class);
	}

	/**
	 * Looks up the configured model. An empty result from executeServiceCall stays empty, and the
	 * provider option treats that as an invalid model name.
	 */
	public Optional<String> getModelOwner() throws ServiceCallException {
		return Retrofit.executeServiceCall(this.service.getModelDescription(this.model))
				.map(OpenAiModelDescription::ownedBy);
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		// An empty result from executeServiceCall becomes a ServiceCallException with a fixed
		// message instead of a missing response.
		OpenAiChatResponse response = Retrofit.executeServiceCall(
						service.performChatCompletion(
								new OpenAiChatRequest(model, List.of(new OpenAiChatMessage("user", prompt)), temperature)))
				.orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));
		// Reporting is skipped when no callback was given. Otherwise the int token counts are
		// widened to long, so 120 prompt tokens and 45 completion tokens give ('input-tokens',
		// 120) and then ('output-tokens', 45).
		if (usageReporter != null) {
			usageReporter.accept("input-tokens", (long) response.usage.promptTokens);
			usageReporter.accept("output-tokens", (long) response.usage.completionTokens);
		}
		// Only the first choice is read; any further choices are ignored.
		return response.choices.get(0).message.content;
	}

	/**
	 * Retrofit declarations whose paths are resolved against the base URL; both return Call
	 * objects that run through Retrofit.executeServiceCall.
	 */
	private interface IOpenAiService extends IRetrofitApi {

		@GET("models/{model}")
		Call<OpenAiModelDescription> getModelDescription(@Path("model") String modelEndpoint);

		@POST("chat/completions")
		Call<OpenAiChatResponse> performChatCompletion(@Body OpenAiChatRequest openAiChatRequest);

	}

	private record OpenAiModelDescription(String id, String object, long created,
										  @JsonProperty("owned_by") String ownedBy) {
	}

	private record OpenAiChatRequest(String model, List<OpenAiChatMessage> messages, double temperature) {
	}

	private record OpenAiChatMessage(String role, String content) {
	}

	private record OpenAiChatResponse(List<OpenAiChatChoice> choices, OpenAiUsage usage) {
	}

	private record OpenAiChatChoice(OpenAiChatMessage message) {
	}

	/**
	 * Maps the snake_case usage fields; totalTokens is parsed but never reported.
	 */
	private record OpenAiUsage(@JsonProperty("completion_tokens") int completionTokens,
							   @JsonProperty("prompt_tokens") int promptTokens,
							   @JsonProperty("total_tokens") int totalTokens) {
	}

}
