/*
 * Sends one prompt to the Vertex AI predict endpoint and returns the content of the first
 * prediction. complete builds a single-instance request with the inherited temperature and a token
 * cap chosen from the model name, and gets the authenticated service from the base class. When a
 * reporter is set, it passes the response's token metadata to reportUsage. The nested records
 * mirror the JSON request and response.
 */
package com.melnevo.core.ai.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Uses Google's AI API (Vertex AI). */
public class VertexAiClient extends GoogleAiClientBase<VertexAiClient.IVertexAiService> {

	private final String model;

	/** Constructor. */
	public VertexAiClient(String model, String project, String location, String credentialsJson, double temperature,
						  @Nullable BiConsumer<String, Long> usageReporter) throws IOException {
		super(project, location, credentialsJson, temperature, usageReporter, IVertexAiService.class);
		this.model = model;
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		VertexAiRequestParameters parameters =
				new VertexAiRequestParameters(temperature, determineMaxOutputTokens());
		// An empty result from executeServiceCall becomes a ServiceCallException instead of a null
		// response.
		VertexAiPredictResponse response = Retrofit.executeServiceCall(
				ensureService()
						.performPrediction(model, new VertexAiPredictRequest(List.of(new VertexAiRequestInstance(prompt)), parameters))
		).orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));
		if (usageReporter != null) {
			reportUsage(usageReporter, response.metadata.tokenMetadata);
		}
		// Only the first prediction is returned, matching the single instance sent.
		return response.predictions.get(0).content;

	}

	/**
	 * Each token count present yields two reporter calls, one for tokens and one for billable
	 * characters; a missing input or output count is skipped, so a response with both gives four
	 * calls.
	 */
	private static void reportUsage(@NonNull BiConsumer<String, Long> usageReporter,
									VertexAiPredictResponseTokenMetadata tokenMetadata) {
		if (tokenMetadata.inputTokenCount != null) {
			usageReporter.accept("input-tokens",
					(long) tokenMetadata.inputTokenCount.totalTokens);
			usageReporter.accept("input-billable-characters",
					(long) tokenMetadata.inputTokenCount.totalBillableCharacters);
		}
		if (tokenMetadata.outputTokenCount != null) {
			usageReporter.accept("output-tokens",
					(long) tokenMetadata.outputTokenCount.totalTokens);
			usageReporter.accept("output-billable-characters",
					(long) tokenMetadata.outputTokenCount.totalBillableCharacters);
		}
	}

	/**
	 * Picks the cap by substring of the model name, checked in order: a name containing "unicorn"
	 * gets 1024 even if it also contains "32k", one containing "32k" gets 8192, and any other,
	 * such as "text-bison", gets 2048.
	 */
	private int determineMaxOutputTokens() {
		if (model.contains("unicorn")) {
			return 1024;
		} else if (model.contains("32k")) {
			return 8192;
		} else {
			return 2048;
		}
	}

	/**
	 * Retrofit interface for integrating with the VertexAi API.
	 */
	interface IVertexAiService extends IRetrofitApi {
		/**
		 * Unlike the Gemini client this uses the non-streaming predict method, which returns a
		 * single JSON object.
		 */
		@POST("publishers/google/models/{model}:predict")
		Call<VertexAiPredictResponse> performPrediction(
				@Path("model") String model,
				@Body VertexAiPredictRequest request);
	}

	record VertexAiPredictRequest(List<VertexAiRequestInstance> instances, VertexAiRequestParameters parameters) {
	}

	private record VertexAiRequestInstance(String prompt) {
	}

	private record VertexAiRequestParameters(double temperature, int maxOutputTokens) {
	}

	record VertexAiPredictResponse(List<VertexAiPrediction> predictions, VertexAiPredictResponseMetadata metadata) {
	}

	private record VertexAiPrediction(String content) {
	}

	private record VertexAiPredictResponseMetadata(VertexAiPredictResponseTokenMetadata tokenMetadata) {
	}

	private record VertexAiPredictResponseTokenMetadata(VertexAiTokenCount inputTokenCount,
														VertexAiTokenCount outputTokenCount) {
	}

	private record VertexAiTokenCount(int totalTokens, int totalBillableCharacters) {
	}

}
