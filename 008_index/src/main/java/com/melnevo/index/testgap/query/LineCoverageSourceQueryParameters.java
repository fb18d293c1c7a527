package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Explicit override for ({@link ITgaCoverageSourceParameter}), as the {@link ExportToTypeScript} annotation does not
 * allow to export interfaces and default implementations of interface methods.
 * <p>
 * The relevant member variables and methods are copies of the interface ones.
 */
@ExportToTypeScript
public class LineCoverageSourceQueryParameters implements Serializable {

	/**
	 * Class is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("allPartitions")
	@QueryParam(ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_DOC)
	@DefaultValue("false")
	private boolean allPartitions;

	/**
	 * Null after no-arg construction until a deserializer sets it. Only the two-argument
	 * constructor guarantees a non-null value.
	 */
	@JsonProperty("partitions")
	@QueryParam(ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/** Constructor */
	@JsonCreator
	public LineCoverageSourceQueryParameters() {
	}

	/** Creates an instance with given parameters. */
	public LineCoverageSourceQueryParameters(@NonNull List<String> partitions, boolean allPartitions) {
		// Enforces a non-null list, so getPartitions(Collection) can intersect safely when
		// allPartitions is false.
		CCSMAssert.isNotNull(partitions);

		this.partitions = partitions;
		this.allPartitions = allPartitions;
	}

	public boolean useAllPartitions() {
		return allPartitions;
	}

	public void setAllPartitions(boolean allPartitions) {
		this.allPartitions = allPartitions;
	}

	public List<String> getPartitions() {
		return partitions;
	}

	/** Default implementation replacing the interface default to bypass the ExportToTypeScript problems. */
	public List<String> getPartitions(Collection<String> allRelevantPartitions) {
		if (useAllPartitions()) {
			return new ArrayList<>(allRelevantPartitions);
		} else {
			// This must stay identical to ITgaCoverageSourceParameter.getPartitions(Collection),
			// which subclasses also inherit through the interface.
			return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
		}
	}

	@Override
	public String toString() {
		if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		}
		// Lists the partitions comma-separated, for example "Coverage is considered from the
		// following partitions: a,b."
		return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",") + ".";
	}

}
