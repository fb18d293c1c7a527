/*
 * Carries the coverage-source choice as query parameters or as JSON. Values arrive in one of three
 * ways: JAX-RS fills the fields by query name, Jackson fills them through the no-argument
 * constructor using the camel-case property names, or code calls the three-argument constructor.
 * The base class reads the values only through the three overrides.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Query parameters which specify the sources of coverage.
 */
@ExportToTypeScript
public class CoverageSourceQueryParameters extends CoverageSourceParameterBase {

	/**
	 * No default is declared here, unlike the form variant, so a missing query parameter leaves
	 * this primitive at false.
	 */
	@JsonProperty("allPartitions")
	@QueryParam("all-partitions")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	private boolean allPartitions;

	@JsonProperty("partitions")
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private List<String> partitions;

	@JsonProperty("crossAnnotationProjectPatterns")
	@QueryParam("cross-annotation-project-patterns")
	@Parameter(description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
	private @NonNull List<String> crossAnnotationProjectPatterns;

	/** Constructor needed for JSON deserialization. */
	@JsonCreator
	public CoverageSourceQueryParameters() {
	}

	/** Constructor. */
	public CoverageSourceQueryParameters(@NonNull List<String> crossAnnotationProjectPatterns,
			@NonNull List<String> partitions, boolean useAllPartitions) {
		// The lists are stored as given, without a copy, so the two constants below hold the
		// immutable empty lists from List.of().
		this.crossAnnotationProjectPatterns = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		// The constructor's useAllPartitions is stored in the field named allPartitions.
		this.allPartitions = useAllPartitions;

	}

	@Override
	public boolean useAllPartitions() {
		// If this is true, the base class returns every relevant partition and ignores the
		// partitions list, as for ALL_PARTITIONS. NO_PARTITIONS has an empty list and false, so
		// the base-class intersection with the available partitions is empty.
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

	/**
	 * Coverage in this instance will be considered from all available partitions.
	 */
	public static final CoverageSourceQueryParameters ALL_PARTITIONS = new CoverageSourceQueryParameters(List.of(),
			List.of(), true);

	/**
	 * Coverage in this instance will be considered from no partition.
	 */
	public static final CoverageSourceQueryParameters NO_PARTITIONS = new CoverageSourceQueryParameters(List.of(),
			List.of(), false);

}
