package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;

import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

/**
 * Base class for comparison contributors that can extract {@link
 * ProjectComparisonContributionBase}.
 */
public abstract class ProjectComparisonContributorBase
		extends InstanceComparisonContributorBase<IComparisonContributorContext.ProjectContext> {

	protected ProjectComparisonContributorBase(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws SolmeRioException;

	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		return context.indexLayer().openProjectStorageSystem(context.internalProjectId());
	}

	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		String branchName = determineBranch();
		// The history is read on the determined branch as of the context end timestamp, not on the
		// latest state.
		return HistoryAccessOption.readTimestamp(branchName, context.endTimestamp());
	}

	/**
	 * If the context branch name exists in the project, it will be used as determined branch name. If the
	 * context branch name does not exist in the project or the context branch name is not set, the default UI
	 * branch for the project will be used as a fallback (if available) or the default branch of the project
	 * will be used as last fallback.
	 */
	private String determineBranch() throws StorageException {
		// The storage system is opened once here and reused for the branch lookup, the
		// configuration and the default branch.
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		Set<String> projectBranches = getProjectBranchNames(projectStorageSystem);

		String contextBranch = context.branchName();
		// A context branch that the project does not contain is ignored rather than used, so the
		// read falls through to the configured or default branch.
		if (contextBranch != null && projectBranches.contains(contextBranch)) {
			return contextBranch;
		}

		ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(
				projectStorageSystem);

		if (config != null) {
			String preselected = config.getPreselectedUIBranch();
			// The preselected UI branch is checked against the project's branches too, since the
			// configuration may name a branch that does not exist.
			if (preselected != null && projectBranches.contains(preselected)) {
				return preselected;
			}
		}

		// Last fallback, reached when there is no configuration, no preselected branch, or the
		// preselected branch is unknown.
		return projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Returns if a branchName exists within a given project
	 */
	public static boolean branchExistsInProject(ProjectStorageSystem projectStorageSystem,
												@Nullable String branchName) throws StorageException {
		// A null branch name counts as absent without consulting the project index.
		return branchName != null && getProjectBranchNames(projectStorageSystem).contains(branchName);
	}

	/**
	 * Return all branch names which are present in the project.
	 */
	private static Set<String> getProjectBranchNames(ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = projectStorageSystem.openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		// Branch names come from the repository status of the change index, so only branches
		// recorded there count as existing.
		return projectRepositoryChangeIndex.getRepositoryStatus().getBranchNames();
	}

	public InternalProjectId getInternalProjectId() {
		return context.internalProjectId();
	}
}
