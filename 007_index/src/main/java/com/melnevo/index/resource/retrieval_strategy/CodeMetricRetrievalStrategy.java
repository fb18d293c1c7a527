/*
 * Retrieves code metrics through the base class while keeping out entries under the two
 * architecture roots. Metric history reads the metric trend index as the architecture strategy
 * does. Single directory lookups drop the two artificial children only from the root entry. List
 * lookups drop every entry whose path starts with either artificial root.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves metric values for code
 */
public class CodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	public CodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Same trend source as the architecture strategy: the metric-trend index, opened with a
		// null history option after the hidden check.
		verifyNotHiddenForTrend();
		MetricTrendIndex trendIndex = projectStorageSystem
				.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The stripped path is computed up front so removeArtificialPaths can tell whether the
		// root, an empty path, was requested.
		String path = stripPath(uniformPath);
		MetricDirectoryEntry entry = super.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// A null entry is returned as is, with nothing to remove.
		if (entry != null) {
			removeArtificialPaths(path, entry);
		}

		return entry;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> metricDirectoryEntries = super
				.getMetricDirectoryEntries(uniformPathPrefixes, historyAccessOption);
		// Filtering by prefix drops the artificial roots and everything below them, e.g. any path
		// under -architecture-files-.
		return metricDirectoryEntries.stream()
				.filter(metricDirectoryEntry -> !isArtificialEntry(metricDirectoryEntry))
				.collect(Collectors.toList());
	}

	private static boolean isArtificialEntry(MetricDirectoryEntry metricDirectoryEntry) {
		return metricDirectoryEntry.getUniformPath().startsWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES) ||
				metricDirectoryEntry.getUniformPath()
						.startsWith("-architecture-files-");
	}

	/**
	 * Removes the artificial child entries of the root entry, i.e. the entry
	 * {@link ArchitectureMetricsUtils#ROOT_PATH_TO_ARCHITECTURES} and the architecture files entry.
	 */
	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		// Children are removed only from the root entry, whose stripped path is empty; entries
		// below it keep all their children.
		if (uniformPath.isEmpty()) {
			entry.removeChild(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
			entry.removeChild("-architecture-files-");
		}
	}
}
