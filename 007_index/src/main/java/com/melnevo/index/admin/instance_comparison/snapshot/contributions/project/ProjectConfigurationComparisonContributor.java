/*
 * Builds the project configuration part of an instance comparison snapshot. It reads the project's
 * stored ProjectConfiguration from the meta index and hands it to
 * ProjectConfigurationComparisonContribution, which serializes it with the instance comparison
 * view, prunes it, and later flattens it into comparable key/value pairs.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Creates the {@link ProjectConfigurationComparisonContribution} for a project.
 */
public class ProjectConfigurationComparisonContributor extends ProjectComparisonContributorBase {
	public ProjectConfigurationComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
													 PublicProjectId publicProjectId, long endTimestamp,
													 boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public ProjectConfigurationComparisonContribution createComparisonInput() throws SolmeRioException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		// Reads the single ProjectConfiguration value kept in the project's MetaIndex. A
		// serialization failure in the contribution constructor surfaces as SolmeRioException.
		ProjectConfiguration projectConfiguration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		// The label and the public project id become the contribution's contributor and project
		// fields. The profile version recorded is always this instance's current one.
		return new ProjectConfigurationComparisonContribution("Project Configuration",
				publicProjectId.toString(), projectConfiguration, EAnalysisProfileVersion.CURRENT_VERSION);
	}
}
