/*
 * Sends one prompt to an Ollama server and returns the generated text, serving as the
 * ILlmCompleter that the Ollama provider option hands out. The constructor builds the Retrofit
 * service once from the base URL, without authentication. Every completion then reuses that
 * service with the fixed model and temperature.
 */
package com.melnevo.core.ai.ollama;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.ai.ollama.model.OllamaChatMessageDTO;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client for the Ollama API, which is accessed without authentication.
 */
public class OllamaClient implements ILlmCompleter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String model;
	private final IOllamaApi service;
	private final double temperature;

	public OllamaClient(String baseUrl, String model, double temperature) {
		this.model = model;
		this.service = createService(baseUrl);
		this.temperature = temperature;
	}

	private static IOllamaApi createService(String baseUrl) {
		return Retrofit.builder(baseUrl).withNoAuthentication().withInteractionLogger(LOGGER).withReadTimeout(20 * 60)
				.create(IOllamaApi.class);
	}

	@Override
	public String complete(String prompt) throws ServiceCallException {
		// Wraps the prompt with the configured model and temperature into a single non-streaming
		// request and returns only the response field of the reply.
		return this.service.performChatCompletion(new OllamaChatMessageDTO(this.model, prompt, this.temperature))
				.response();
	}

}
