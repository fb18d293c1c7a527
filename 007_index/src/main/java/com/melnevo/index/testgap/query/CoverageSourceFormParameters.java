/*
 * Binds the coverage-source choice from HTML form fields. JAX-RS fills the three private fields by
 * their form parameter names, and the overrides pass them to the base class, which resolves
 * partitions and cross-annotation projects from them.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.List;

/**
 * Form parameters which specify the sources of coverage.
 */
public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/**
	 * Defaults to false when the form omits the field. In that case the base class keeps only
	 * those named partitions that are also among the available ones.
	 */
	@FormParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	private boolean allPartitions;

	@FormParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private List<String> partitions;

	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
	private List<String> crossAnnotationProjectPatterns;

	/** Constructor needed for JSON deserialization. */
	@JsonCreator
	public CoverageSourceFormParameters() {
	}

	@Override
	public boolean useAllPartitions() {
		// When true, the partitions field below is ignored in favour of all relevant partitions.
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		return crossAnnotationProjectPatterns;
	}
}
