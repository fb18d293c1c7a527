/*
 * Pairs a profiler's process information with the configuration it runs under.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record ProfilerInfo(
		
		@JsonProperty("processInformation")
		ProcessInformation processInformation,

		@JsonProperty("profilerConfiguration")
		ProfilerConfiguration profilerConfiguration
) implements Serializable {

	/**
	 * Jackson creates instances through this canonical constructor.
	 */
	@JsonCreator
	public ProfilerInfo {
	}

}
