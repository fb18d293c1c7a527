/*
 * Declares the Retrofit endpoint for Ollama text generation: one POST to api/generate that sends a
 * request DTO and maps the JSON reply into a response DTO.
 */
package com.melnevo.core.ai.ollama;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ollama.model.OllamaChatMessageDTO;
import com.melnevo.core.ai.ollama.model.OllamaChatResponseDTO;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.Body;
import retrofit2.http.POST;

interface IOllamaApi extends IRetrofitApi {

	@POST("api/generate")
	OllamaChatResponseDTO performChatCompletion(@Body OllamaChatMessageDTO dto) throws ServiceCallException;

}
