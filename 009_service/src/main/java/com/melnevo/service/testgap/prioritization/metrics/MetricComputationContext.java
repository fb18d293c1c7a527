package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Shared context for metric computation.
 */
public record MetricComputationContext(CommitDescriptor commit, long baselineTimestamp, IndexLayer indexLayer,
									   PublicProjectId projectId) {
}
