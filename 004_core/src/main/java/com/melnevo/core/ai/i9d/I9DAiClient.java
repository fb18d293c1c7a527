/*
 * Sends a text prompt to a remote generateContent endpoint over Retrofit and returns the text of
 * the first candidate in the reply. complete builds one "user" content from the prompt's parts and
 * the configured temperature, posts it with bearer authentication, then joins the text of each
 * returned part. The private records define the JSON request and response bodies.
 */
package com.melnevo.core.ai.i9d;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** LLM completer for i9d. */
public class I9DAiClient implements ILlmCompleter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String baseUrl;
	private final String model;
	private final String accessToken;
	private final double temperature;

	public I9DAiClient(String baseUrl, String model, String accessToken, double temperature) {
		this.baseUrl = baseUrl;
		this.model = model;
		this.accessToken = accessToken;
		this.temperature = temperature;
	}

	/**
	 * The text part always comes first. Each attachment string is UTF-8 encoded, then Base64
	 * encoded, and sent as inline data typed text/plain; for example, "hi" becomes "aGk=".
	 */
	private static @NonNull List<I9DDataPart> buildPromptParts(LlmPrompt prompt) {
		List<I9DDataPart> parts = new ArrayList<>();
		parts.add(new I9DTextDataPart(prompt.text()));

		parts.addAll(CollectionUtils.map(prompt.attachments(), attachment -> new I9DInlineDataPart(new I9DInlineData(
				Base64.getEncoder().encodeToString(attachment.getBytes(StandardCharsets.UTF_8)), "text/plain"))));
		return parts;
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		// A new Retrofit service is built on every call, so calls share no client state.
		I9DAiService i9d = Retrofit.builder(baseUrl).withInteractionLogger(LOGGER).withBearerAuthentication(accessToken)
				.create(I9DAiService.class);

		I9DConfig config = new I9DConfig(temperature);
		List<I9DDataPart> parts = buildPromptParts(new LlmPrompt(prompt));
		I9DPromptContent content = new I9DPromptContent("user", parts);

		// If executeServiceCall yields no response, the call fails with ServiceCallException.
		I9DPredictResponse response = Retrofit
				.executeServiceCall(i9d.performPrediction(model, new I9DPredictRequest(List.of(content), config)))
				.orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));

		StringBuilder result = new StringBuilder();
		// Only the first candidate is read. Null candidates or null content return an empty
		// string, while an empty candidates list makes getFirst throw.
		if (response.candidates() != null && response.candidates().getFirst().content() != null) {
			response.candidates().getFirst().content().parts().forEach(part -> result.append(part.text()));
		}
		return result.toString();
	}

	private interface I9DAiService extends IRetrofitApi {

		/**
		 * The model argument fills the {model} segment of a path resolved against baseUrl.
		 */
		@POST("v1beta/models/{model}:generateContent")
		Call<I9DPredictResponse> performPrediction(@Path("model") String model, @Body I9DPredictRequest request);
	}

	/**
	 * This marker type lets text parts and inline parts share one parts list.
	 */
	private interface I9DDataPart {
	}

	/**
	 * JsonProperty gives the config its snake_case name in the request body.
	 */
	private record I9DPredictRequest(List<I9DPromptContent> contents,
									 @JsonProperty("generation_config") I9DConfig generationConfig) {
	}

	private record I9DConfig(double temperature) {
	}

	private record I9DInlineDataPart(@JsonProperty("inline_data") I9DInlineData inlineData) implements I9DDataPart {
	}

	private record I9DPromptContent(String role, List<I9DDataPart> parts) {
	}

	private record I9DInlineData(String data, @JsonProperty("mime_type") String mimeType) {
	}

	private record I9DTextDataPart(String text) implements I9DDataPart {
	}

	/**
	 * These response records hold only the fields that complete reads.
	 */
	private record I9DPredictResponse(List<I9DCandidate> candidates) {
	}

	private record I9DPart(String text) {
	}

	private record I9DResponseContent(String role, List<I9DPart> parts) {
	}

	private record I9DCandidate(I9DResponseContent content) {
	}
}
