package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for all {@link InstanceComparisonContributorBase} that produce project-local data.
 *
 */
public abstract class ProjectComparisonContributorBase extends InstanceComparisonContributorBase {

	/** Id of the internal project. */
	private final InternalProjectId internalProjectId;

	/** Id of the Public Project. */
	protected final PublicProjectId publicProjectId;

	/**
	 * The name of the branch of the project to compute the comparison input for. If null, the default branch is
	 * used. If the branch does not exist in the project, the default branch is used.
	 */
	protected final @Nullable String branchName;

	/** Constructor. */
	protected ProjectComparisonContributorBase(IndexLayer indexLayer, long endTimestamp,
			boolean detailed, InternalProjectId internalProjectId, PublicProjectId publicProjectId, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed);
		this.internalProjectId = internalProjectId;
		this.publicProjectId = publicProjectId;
		this.branchName = branchName;
	}

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws SolmeRioException;

	/** Returns the project's storage system. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		return indexLayer
				.openProjectStorageSystem(internalProjectId);
	}

	/**
	 * Returns the history access option reading the selected branch at the end timestamp. Falls back to the
	 * project's default branch if no branch is selected or the selected branch does not exist.
	 */
	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		String selectedBranchName = branchName;
		// A missing name and a name the repository status does not list are treated alike and fall
		// back to the default branch.
		if (selectedBranchName == null || branchNotExistsInProject(getProjectStorageSystem(), selectedBranchName)) {
			// The storage system is opened again for this lookup instead of being reused from the
			// check above.
			selectedBranchName = getProjectStorageSystem().<MetaIndex>openProjectIndex(MetaIndex.class, null)
					.getDefaultBranchName();
		}
		// Reading is pinned to the end timestamp on the chosen branch.
		return HistoryAccessOption.readTimestamp(selectedBranchName, endTimestamp);
	}

	/** Returns whether the given branch does not exist in the project. */
	public static boolean branchNotExistsInProject(ProjectStorageSystem projectStorageSystem, String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = projectStorageSystem.openProjectIndex(ProjectRepositoryChangeIndex.class, null);
		// Whether a branch exists depends only on the branch names in the repository status, so a
		// branch absent from that status counts as missing.
		Set<String> branchNames = projectRepositoryChangeIndex.getRepositoryStatus().getBranchNames();
		return !branchNames.contains(branchName);
	}

	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}
}
