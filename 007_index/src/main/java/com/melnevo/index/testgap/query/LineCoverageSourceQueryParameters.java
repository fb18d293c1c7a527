package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Resource parameter to define which test coverage should be considered. */
public class LineCoverageSourceQueryParameters {

	@JsonProperty("allPartitions")
	@QueryParam(ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_DOC)
	@DefaultValue("false")
	private boolean allPartitions;

	@JsonProperty("partitions")
	@QueryParam(ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/** Deserialization initialization constructor. */
	@JsonCreator
	public LineCoverageSourceQueryParameters() {
		// Additional constructor for deserialization.
	}

	/** Concrete initialization constructor. */
	public LineCoverageSourceQueryParameters(@NonNull List<String> partitions, boolean allPartitions) {
		// The explicit constructor rejects null, but the deserialization constructor can leave
		// partitions null when none are bound.
		CCSMAssert.isNotNull(partitions);
		this.partitions = partitions;
		this.allPartitions = allPartitions;
	}

	/** Whether all partitions should be considered. */
	public boolean useAllPartitions() {
		return allPartitions;
	}

	/**
	 * Which partitions should be considered.
	 */
	public List<String> getPartitions() {
		return partitions;
	}

	/**
	 * Returns the partitions, that should be considered, by overlapping them
	 * with. {@code allPartitions}, if the request uses all partitions, or by
	 * filtering for the partitions specified on the request.
	 */
	public List<String> getPartitions(Collection<String> allRelevantPartitions) {
		// Same rule as the interface default: all partitions override the explicit list.
		if (useAllPartitions()) {
			return new ArrayList<>(allRelevantPartitions);
		} else {
			// E.g. partitions [x, y, y] with relevant [y, z] yields [y]; duplicates collapse and
			// order is not guaranteed.
			return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
		}
	}

	@Override
	public String toString() {
		if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		} else {
			// Concatenates the list as given, so an unbound null list reaches the string join.
			return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",")
					+ ".";
		}
	}
}
