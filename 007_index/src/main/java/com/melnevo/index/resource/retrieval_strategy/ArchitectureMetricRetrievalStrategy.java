/*
 * Answers metric history requests by reading the project's metric trend index, while all other
 * retrieval behaviour comes from the base class. extractMetricHistory first runs the base class
 * check verifyNotHiddenForTrend, then opens the index and hands the path and commit range to
 * extractTrend.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves metric values for non-code resources
 */
public class ArchitectureMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	public ArchitectureMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		verifyNotHiddenForTrend();
		// Opened under the name metric-trend with a null history option, the same index and name
		// the code metric strategy uses.
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				"metric-trend", null);
		return extractTrend(trendIndex, uniformPath, start, end);
	}

}
