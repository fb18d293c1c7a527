package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson DTO for a GitHub App; only the numeric id is mapped.
 */
public class App {

	@JsonProperty("id")
	private long id;

	/**
	 * The ID of the GitHub App.
	 */
	public long getId() {
		return id;
	}
}
