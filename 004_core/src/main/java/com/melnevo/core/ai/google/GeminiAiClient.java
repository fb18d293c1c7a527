/*
 * Sends one prompt to the Gemini streaming generate-content endpoint and joins the streamed text
 * into one string. complete builds a request holding one USER content with one text part, plus a
 * generation config from the inherited temperature and a fixed token cap. It gets the current
 * authenticated service from the base class, reports token usage, then concatenates the text. The
 * nested records mirror the JSON request and response bodies.
 */
package com.melnevo.core.ai.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Uses Google's Gemini AI API. */
public class GeminiAiClient extends GoogleAiClientBase<GeminiAiClient.IGeminiAiService> {

	/**
	 * Upper bound on generated tokens, sent with every request; the Vertex client instead picks
	 * its limit from the model name.
	 */
	private static final int MAX_OUTPUT_TOKENS = 8192;

	private final String model;

	/** Constructor. */
	public GeminiAiClient(String model, String project, String location, String credentialsJson, double temperature,
						  @Nullable BiConsumer<String, Long> usageReporter) throws IOException {
		super(project, location, credentialsJson, temperature, usageReporter, IGeminiAiService.class);
		this.model = model;
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		GeminiAiConfig config = new GeminiAiConfig(temperature, MAX_OUTPUT_TOKENS);
		GeminiAiContent partContents = new GeminiAiContent("USER", List.of(new GeminiAiPart(prompt)));
		// The streaming endpoint answers with a JSON array of chunks, so the call yields a list,
		// and an empty result from executeServiceCall becomes a ServiceCallException.
		List<GeminiAiPredictResponse> response =
				Retrofit.executeServiceCall(
						ensureService()
								.performPrediction(model, new GeminiAiPredictRequest(List.of(partContents), config))
				).orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));


		// Usage is reported per chunk: each chunk carrying usageMetadata triggers one input-tokens
		// and one output-tokens call, so two such chunks give four reporter calls.
		if(usageReporter != null){
			for (GeminiAiPredictResponse responsePart : response) {
				if(responsePart.usageMetadata != null) {
					usageReporter.accept("input-tokens",
							(long) responsePart.usageMetadata.promptTokenCount);
					usageReporter.accept("output-tokens",
							(long) responsePart.usageMetadata.candidatesTokenCount);
				}
			}
		}

		StringBuilder result = new StringBuilder();
		// Only the first candidate of each chunk is read and its parts are appended in order, so
		// chunks with text "Hel" and "lo" yield "Hello"; chunks without candidates or content add
		// nothing.
		for (GeminiAiPredictResponse responsePart : response) {
			if (responsePart.candidates != null && responsePart.candidates.get(0).content != null) {
				responsePart.candidates.get(0).content.parts.forEach(it -> result.append(it.text));
			}
		}
		return result.toString();
	}

	/**
	 * Retrofit interface for integrating with the Gemini AI API.
	 */
	interface IGeminiAiService extends IRetrofitApi {
		@POST("publishers/google/models/{model}:streamGenerateContent")
		Call<List<GeminiAiPredictResponse>> performPrediction(
				@Path("model") String model,
				@Body GeminiAiPredictRequest request);
	}

	record GeminiAiPredictRequest(List<GeminiAiContent> contents, GeminiAiConfig generationConfig) {
	}

	private record GeminiAiContent(String role, List<GeminiAiPart> parts) {
	}

	private record GeminiAiPart(String text) {
	}

	private record GeminiAiConfig(double temperature, int maxOutputTokens) {
	}

	record GeminiAiPredictResponse(List<GeminiAiCandidate> candidates, GeminiAiMetadata usageMetadata) {
	}

	private record GeminiAiCandidate(GeminiAiContent content) {
	}

	private record GeminiAiMetadata(int promptTokenCount, int candidatesTokenCount, int totalTokenCount) {
	}

}
