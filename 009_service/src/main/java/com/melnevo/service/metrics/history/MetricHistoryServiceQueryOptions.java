/*
 * Collects the query parameters of the metric history endpoint, filled by JAX-RS through
 * @BeanParam and read through getters. Unset commit parameters reach MetricHistoryService as
 * descriptors it treats as open ends, and the partition set only applies when all-partitions is
 * false.
 */
package com.melnevo.service.metrics.history;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Model class bundling several required request parameters to not have {@link MetricHistoryService#getMetricHistory} be
 * too large.
 */
public class MetricHistoryServiceQueryOptions {

	@QueryParam("start")
	@Parameter(description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data.")
	private UnresolvedCommitDescriptor startCommit;

	@QueryParam("end")
	@Parameter(description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date.")
	private UnresolvedCommitDescriptor endCommit;

	@QueryParam("branch")
	@Parameter(description = "Branch to retrieve metric history for")
	private String branch;

	@QueryParam("partition")
	@Parameter(description = "The partitions to consider for metric retrieval")
	private Set<String> partitions;

	/**
	 * Defaults to true, in which case getPartitions returns null and any partition parameters are
	 * ignored.
	 */
	@QueryParam("all-partitions")
	@Parameter(description = "Whether all partitions should be included")
	@DefaultValue("true")
	private boolean allPartitions;

	/**
	 * Any value of zero or less, including the default -1, leaves the window unclamped.
	 */
	@QueryParam("max-milliseconds")
	@Parameter(description = "The maximal number of milliseconds of history to return (backwards from the end). "
			+ "If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited.")
	@DefaultValue("-1")
	private long length;

	public UnresolvedCommitDescriptor getStartCommit() {
		return startCommit;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public String getBranch() {
		return branch;
	}

	public long getLength() {
		return length;
	}

	public @Nullable Set<String> getPartitions() {
		// Null tells the retrieval strategy that no partition filter applies.
		if (allPartitions) {
			return null;
		}
		return partitions;
	}
}
