/*
 * Maps each Radar problem classification to the exact label the Radar API uses, so that Jackson
 * reads and writes that label instead of the constant name.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/** Defines an enum for Radar problem classification. */
public enum ERadarProblemClassification {
	SECURITY("Security"),
	CRASH_HANG("Crash/Hang/Data Loss"),
	POWER("Power"),
	PERFORMANCE("Performance"),
	USABILITY("UI/Usability"),
	SERIOUS_BUG("Serious Bug"),
	OTHER_BUG("Other Bug"),
	FEATURE("Feature (New)"),
	ENHANCEMENT("Enhancement"),
	TASK("Task");

	private final String apiName;

	ERadarProblemClassification(String apiName) {
		this.apiName = apiName;
	}

	@JsonCreator
	public static ERadarProblemClassification fromApiName(String apiName) {
		// Case-sensitive linear scan; a null or unmatched label, such as "crash", throws
		// IllegalArgumentException.
		return Arrays.stream(values())
				.filter(classification -> classification.apiName.equals(apiName))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown Radar classification: " + apiName));
	}

	@JsonValue
	@Override
	public String toString() {
		// Returns the API label, so CRASH_HANG prints as "Crash/Hang/Data Loss".
		return apiName;
	}

}
