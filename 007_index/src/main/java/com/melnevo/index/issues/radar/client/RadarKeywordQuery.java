package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Query object to search for a Radar Keyword.
 *
 * @param name The string that should be searched for in the keywords' names.
 */
record RadarKeywordQuery(@JsonProperty String name) {

	/**
	 * Annotated accessor so Jackson writes "name" into the keyword search body.
	 */
	@JsonProperty
	@Override
	public String name() {
		return this.name;
	}
}
