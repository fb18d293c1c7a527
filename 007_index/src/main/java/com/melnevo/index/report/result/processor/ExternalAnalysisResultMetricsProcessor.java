/*
 * Regroups uploaded metric values from per-path results into per-partition lists and writes each
 * list to the metrics index on persist. extract receives one path's values keyed by partition and
 * appends (path, value) to that partition's list, so its partition argument is unused. The index
 * comes through setMetricsIndex, so it must be set before persist runs with collected values.
 * Deleted paths are not handled, and the lists are cleared only by reset.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts metrics from {@link ExternalAnalysisResultMetrics} and persists them via a {@link MetricsIndex} object */
public class ExternalAnalysisResultMetricsProcessor
		extends ExternalAnalysisResultProcessorBase<PairList<String, Serializable>, ExternalAnalysisResultMetrics> {
	private MetricsIndex metricsIndex;

	/**
	 * Holds new metric values as (partition->path->value), whereas the analysis results hold them as (uniform
	 * path->partition->value).
	 */
	private final Map<String, PairList<String, Serializable>> newUniformPathsWithMetricsByPartition = new HashMap<>();

	public void setMetricsIndex(MetricsIndex metricsIndex) {
		this.metricsIndex = metricsIndex;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultMetrics> getResultClass() {
		return ExternalAnalysisResultMetrics.class;
	}

	@Override
	public boolean extract(String partitionIgnored, UniformPath uniformPath,
						   ExternalAnalysisResultMetrics analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// The analysis result holds the metric values of the uniform path by partition
		PairList<String, Serializable> metricsByPartition = analysisResult.getData();
		// Each pair is (partition, value). E.g. pairs (p1, v1) and (p2, v2) for path a append (a,
		// v1) to p1's list and (a, v2) to p2's list.
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newUniformPathsWithMetricsByPartition
					.computeIfAbsent(partition, x -> new PairList<>());
			partitionEntries.add(uniformPath.toString(), metricsByPartition.getSecond(i));
		}
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		for (Map.Entry<String, PairList<String, Serializable>> metricAndPartitionEntry : newUniformPathsWithMetricsByPartition
				.entrySet()) {
			// One call per partition, passing that partition's collected (path, value) list
			// together with the partition name.
			metricsIndex.setMetricValues(metricAndPartitionEntry.getValue(),
					metricAndPartitionEntry.getKey());
		}
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// currently not supported
	}

	@Override
	public void reset() {
		newUniformPathsWithMetricsByPartition.clear();
	}
}
