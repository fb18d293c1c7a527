/*
 * Maps only the generated text from the Ollama reply JSON.
 */
package com.melnevo.core.ai.ollama.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OllamaChatResponseDTO(@JsonProperty("response") String response) {
}
