/*
 * Gathers metric schema change entries from external analysis results and applies them to the
 * metrics and metric-schema indexes. Each extract call appends a result's entries to one shared
 * list, and persist passes the whole list to MetricEntryUpdater along with the three indexes. Only
 * reset empties the list, so without a reset between commits, later persists would apply earlier
 * entries again. Deleted paths have their metric entries removed, partition by partition.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.metrics.MetricEntryUpdater;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Handles the result type {@link ExternalAnalysisResultMetricSchemaChange}. */
public class ExternalAnalysisMetricSchemaChangeProcessor
		extends ExternalAnalysisResultProcessorBase<List<MetricSchemaChangeEntry>, ExternalAnalysisResultMetricSchemaChange> {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/**
	 * Grows across extract calls and is emptied only by reset; persist reads it but leaves it
	 * unchanged.
	 */
	private final List<MetricSchemaChangeEntry> changeEntries = new ArrayList<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Returns false only for a path that is neither a code path nor a non-code path.
		return uniformPath.isCodePath() || uniformPath.isNonCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultMetricSchemaChange> getResultClass() {
		return ExternalAnalysisResultMetricSchemaChange.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
			ExternalAnalysisResultMetricSchemaChange analysisResult, CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// Returns true only when the result adds at least one entry, because ArrayList.addAll
		// reports whether the list changed; an empty data list gives false.
		return changeEntries.addAll(analysisResult.getData());
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The schema index is historized, so schema updates are recorded at the time of the commit
		// being processed.
		MetricEntryUpdater.updateMetricEntries(changeEntries, metricsIndex,
				metricSchemaIndex, basicTokenElementIndex);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		for (PartitionAndPath deleted : deletedPartitionAndPaths) {
			// Each deleted path gets its own call with a one-element list, scoped to that path's
			// partition.
			metricsIndex.removeEntries(List.of(deleted.getUniformPath()), deleted.getPartition());
		}
	}

	@Override
	public void reset() {
		changeEntries.clear();
	}
}
