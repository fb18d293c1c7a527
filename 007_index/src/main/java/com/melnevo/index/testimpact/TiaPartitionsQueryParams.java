package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

/**
 * Partition selection for TIA requests, bound from query parameters or JSON.
 */
public class TiaPartitionsQueryParams {

	/** List of partitions to consider. */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	@JsonProperty("partitions")
	private Set<String> partitions;

	/** Whether to consider all partitions. */
	@QueryParam("all-partitions")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	@JsonProperty("allPartitions")
	private boolean allPartitions;

	/** Empty constructor. For REST. */
	public TiaPartitionsQueryParams() {
	}

	/** Constructor. */
	public TiaPartitionsQueryParams(Set<String> partitions, boolean allPartitions) {
		this.partitions = partitions;
		this.allPartitions = allPartitions;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public boolean isAllPartitions() {
		return allPartitions;
	}

	/** Converts these parameters into coverage source query parameters. */
	public CoverageSourceQueryParameters toCoverageSourceQueryParameters(List<String> crossAnnotationProjectPatterns) {
		// Partitions must be non-null here; a request with neither partitions nor the all flag
		// fails on the stream call if the framework left the field null.
		return new CoverageSourceQueryParameters(crossAnnotationProjectPatterns, partitions.stream().toList(),
				allPartitions);
	}

	/** Considers all partitions if no partitions are given. */
	public void setAllPartitionsWhenPartitionsEmpty() {
		// Only ever turns the flag on, never off, and throws if partitions is null.
		if (partitions.isEmpty()) {
			allPartitions = true;
		}
	}

}
