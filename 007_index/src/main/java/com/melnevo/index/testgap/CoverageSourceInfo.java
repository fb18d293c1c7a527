/*
 * Holds one coverage source's name, first and last timestamps and messages, and whether its
 * coverage came from a cross-project annotation. It has no getters, so Jackson reads the private
 * fields directly under their JsonProperty names.
 */
package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extracted information for a single coverage item in
 * {@link TestMethodsCoverageIndex#getCoverageSources(Map, String)}.
 */
public class CoverageSourceInfo {

	@JsonProperty("name")
	private final String name;

	@JsonProperty("firstTimestamp")
	private final long firstTimestamp;

	@JsonProperty("lastTimestamp")
	private final long lastTimestamp;

	@JsonProperty("firstMessage")
	private final String firstMessage;

	@JsonProperty("lastMessage")
	private final String lastMessage;

	@JsonProperty("coverageIsImportedViaCrossProjectAnnotation")
	private final boolean coverageIsImportedViaCrossProjectAnnotation;

	/**
	 * The cross-project flag is the fourth parameter, ahead of both messages, so positional
	 * arguments must not follow the field order.
	 */
	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp,
			boolean coverageIsImportedViaCrossProjectAnnotation, String firstMessage, String lastMessage) {
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.coverageIsImportedViaCrossProjectAnnotation = coverageIsImportedViaCrossProjectAnnotation;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}
}
