package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for {@link ProjectComparisonContributorBase} instances.
 */
public interface ProjectComparisonContributorFactory {
    /**
     * Creates a {@link ProjectComparisonContributorBase} bound to a specific project.
     *
     * @param indexLayer        Provides access to the project storage system.
     * @param internalProjectId The internal project ID of the project to be analyzed.
     * @param publicProjectId   The public facing project ID of the project to be analyzed.
     * @param endTimestamp      The end timestamp which restricts the point in time the comparison should take place at.
     * @param detailed          If detailed is {@code true}, detailed data is collected. Otherwise, no detailed data is collected.
     * @param branchName        The branch to compare. If {@code null}, the default branch is used.
     * @return A {@link ProjectComparisonContributorBase} for the given project.
     */
    ProjectComparisonContributorBase create(IndexLayer indexLayer, InternalProjectId internalProjectId,
                                            PublicProjectId publicProjectId, long endTimestamp,
                                            boolean detailed, @Nullable String branchName) throws StorageException;
}
