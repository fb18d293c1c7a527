/*
 * Serves metrics for non-code resources from the process metrics indexes. The base class reads
 * current values through the directory index opened here, while metric histories come from a
 * separate process trend index. The last base-class argument is fixed to false; unlike the code
 * and spec-item strategies, the factory builds no variant of this type with it set to true.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.ProcessArtifactIndexes;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy for retrieving metrics for non-code files from the process metrics indexes.
 */
public class NonCodeMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	protected NonCodeMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, IMetricSchemaRetriever schemaRetrieverFactory) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetrieverFactory, false);
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The caller's history option is passed straight through, so the base class decides which
		// commit of the directory index is read.
		return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				"process-metrics-dir", historyAccessOption);
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Unlike the directory index, the trend index is opened with a null history option; the
		// commit range is applied afterwards by extractTrend through start and end.
		MetricTrendIndex trendIndex = this.projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

}
