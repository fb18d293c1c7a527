/*
 * Pairs a profiler id with the configuration it registered with.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Contains configuration specific to the profiler.
 */
public record ProfilerRegistration(

		@JsonProperty("profilerId")
		UUID profilerId,

		@JsonProperty("profilerConfiguration")
		ProfilerConfiguration profilerConfiguration
) {

	@JsonCreator
	public ProfilerRegistration {
	}

}
