/*
 * JSON payload that carries chat model names and embedding model names as two separate lists.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiModelNamesDto(
	@JsonProperty("chatModelNames") List<String> chatModelNames,
	@JsonProperty("embeddingModelNames") List<String> embeddingModelNames) {

}
