package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Query object to search for a Radar Component by its name.
 *
 * @param name name of the component
 */
public record RadarComponentNameQuery(@JsonProperty String name) {

	/**
	 * Annotated accessor so Jackson writes "name" into the request body.
	 */
	@JsonProperty
	@Override
	public String name() {
		return this.name;
	}
}
