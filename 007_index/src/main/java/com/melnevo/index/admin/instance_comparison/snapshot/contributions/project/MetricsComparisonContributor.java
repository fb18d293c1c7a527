/*
 * Builds a MetricsComparisonContribution for one project under the contributor name Metrics, from
 * the project's metric schema and metric directory entry.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** {@link InstanceComparisonContributorBase} for metrics. */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	/** see superclass. */
	public MetricsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed, @Nullable String branchName) {
		// The superclass takes endTimestamp and detailed before the project ids, so the arguments
		// are reordered here.
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		// The schema index is read through the unbranched history option. The directory index is
		// read at endTimestamp on branchName, or on the project's default branch when branchName
		// is null or unknown. A StorageException from either index aborts the whole contribution.
		return new MetricsComparisonContribution("Metrics", publicProjectId.toString(),
				projectStorageSystem.<MetricSchemaIndex>openProjectIndex(MetricSchemaIndex.class, "metric-schema",
						getHistoryAccessOptionUnbranched()).getPublicSchema(),
				projectStorageSystem.<MetricDirectoryIndex>openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
						getHistoryAccessOption()).getMetricDirectoryEntry(""));
	}
}
