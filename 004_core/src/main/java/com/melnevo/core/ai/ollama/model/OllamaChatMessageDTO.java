/*
 * Request body for Ollama's generate endpoint. The convenience constructor puts the temperature
 * into the options map and sets stream to false, so the server returns one complete JSON reply.
 */
package com.melnevo.core.ai.ollama.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record OllamaChatMessageDTO(@JsonProperty("model") String model, @JsonProperty("prompt") String prompt,
								   @JsonProperty("options") Map<String, Object> options,
								   @JsonProperty("stream") boolean stream) {

	public OllamaChatMessageDTO(String model, String prompt, double temperature) {
		this(model, prompt, Map.of("temperature", temperature), false);
	}
}
