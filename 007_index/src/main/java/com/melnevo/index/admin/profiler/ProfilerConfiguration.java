/*
 * Pairs a configuration id with its option text as a serializable record; instances are the values
 * stored in the profiler configuration index.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specific configuration of a profiler instance.
 */
@IndexValueClass(containedInBackup = true)
public record ProfilerConfiguration(

		@JsonProperty("configurationId")
		String configurationId,

		@JsonProperty("configurationOptions")
		String configurationOptions
) implements Serializable {

	/**
	 * Lets Jackson build the record through its canonical constructor, using the annotated
	 * property names.
	 */
	@JsonCreator
	public ProfilerConfiguration {
	}

}
