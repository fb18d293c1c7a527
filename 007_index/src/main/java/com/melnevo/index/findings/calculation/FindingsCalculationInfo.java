package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.IndexLayer;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Information needed for a finding calculation
 */
public record FindingsCalculationInfo(PublicProjectId projectId,
									  ProjectStorageSystem projectStorageSystem,
									  IndexLayer indexLayer) {
}
