package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Receives the git specific parameters of git based repository connectors (sub modules, SSH key, important branches,
 * additional ref specs) together with the git indices the connection works on. In an analysis step, the parameters
 * and indices are injected (the descriptor renames the indices {@code git-repository-infos},
 * {@code git-branch-pointers} and {@code cross-repo-merge-request-source-branches} to the ones of the repository);
 * outside of steps, instances are created with {@link #builder(GitIndices, IBranchingLayer)}.
 */
public class GitRepositoryConnectorParameterStep {

	/** The index of the infos about the state of the git repository. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = GitRepositoryInfoIndex.BASE_NAME)
	private @Nullable GitRepositoryInfoIndex gitInfoIndex;

	/** The server options (SSH keys, clone directory). */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private @Nullable ServerOptionIndex serverOptionIndex;

	/** The access tokens of app based connections, which are renewed when expired. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private @Nullable AccessTokenIndex accessTokenIndex;

	/** The rollbacks postponed until the current analysis step is done. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private @Nullable PostponedRollbackIndex postponedRollbackIndex;

	/** The clones waiting for a garbage collection. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private @Nullable PendingGarbageCollectionIndex pendingGarbageCollectionIndex;

	/** The source branches of cross repository merge requests. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = CrossRepositoryMergeRequestSourceBranchesIndex.BASE_NAME)
	private @Nullable CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex;

	/** The branching layer of the branch pointer index, or null if not set. */
	@BranchingLayerAccess(value = GitBranchPointerIndex.class, indexName = GitBranchPointerIndex.BASE_NAME)
	private @Nullable IBranchingLayer branchPointerIndexBranchingLayer;

	/** The index of the projects, used to resolve the project for debug dumps; null outside of analysis steps. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private @Nullable ProjectIndex projectIndex;

	/** Whether sub modules are included. */
	@StepParameter(value = "include-sub-modules", optional = true)
	private boolean includeSubModules;

	/** How deep nested sub modules are followed. */
	@StepParameter(value = "sub-module-recursion-depth", optional = true)
	private int subModuleRecursionDepth;

	/** Identifier of the SSH key to use, or null. */
	@StepParameter(value = "git-ssh-private-key", optional = true)
	private @Nullable String sshKeyIdentifier;

	/** Regular expressions of the important branches. */
	@StepParameter(value = "important-branch-pattern", optional = true)
	private List<String> importantBranchPatterns = new ArrayList<>();

	/** Ref specs requested in addition to the default ones. */
	@StepParameter(value = "user-requested-ref-specs", optional = true)
	private List<String> userRequestedRefSpecs = new ArrayList<>();

	/** Directory for the clone, or null to use the one configured on the server. */
	private @Nullable Path cloneDirectory;

	/** The type of the connector these parameters belong to, or null if not set. */
	private @Nullable ERepositoryConnector connectorType;

	/** Creates an empty parameter object (filled later, e.g. by a builder). */
	public GitRepositoryConnectorParameterStep() {
		// nothing to initialize
	}

	/** Returns a builder for parameters working on the given indices and branch pointer branching layer. */
	public static GitRepositoryConnectorBuilder builder(GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) {
		GitRepositoryConnectorParameterStep parameters = new GitRepositoryConnectorParameterStep();
		parameters.gitInfoIndex = gitIndices.gitInfoIndex();
		parameters.serverOptionIndex = gitIndices.serverOptionIndex();
		parameters.accessTokenIndex = gitIndices.accessTokenIndex();
		parameters.postponedRollbackIndex = gitIndices.postponedRollbackIndex();
		parameters.pendingGarbageCollectionIndex = gitIndices.pendingGarbageCollectionIndex();
		parameters.crossRepositoryMergeRequestSourceBranchesIndex = gitIndices
				.crossRepositoryMergeRequestSourceBranchesIndex();
		parameters.branchPointerIndexBranchingLayer = branchPointerIndexBranchingLayer;
		return new GitRepositoryConnectorBuilder(parameters);
	}

	/** Returns a builder that starts from a copy of the given parameters. */
	public static GitRepositoryConnectorBuilder builder(GitRepositoryConnectorParameterStep parameters) {
		GitRepositoryConnectorParameterStep copy = new GitRepositoryConnectorParameterStep();
		copy.gitInfoIndex = parameters.gitInfoIndex;
		copy.serverOptionIndex = parameters.serverOptionIndex;
		copy.accessTokenIndex = parameters.accessTokenIndex;
		copy.postponedRollbackIndex = parameters.postponedRollbackIndex;
		copy.pendingGarbageCollectionIndex = parameters.pendingGarbageCollectionIndex;
		copy.crossRepositoryMergeRequestSourceBranchesIndex = parameters.crossRepositoryMergeRequestSourceBranchesIndex;
		copy.branchPointerIndexBranchingLayer = parameters.branchPointerIndexBranchingLayer;
		copy.projectIndex = parameters.projectIndex;
		copy.includeSubModules = parameters.includeSubModules;
		copy.subModuleRecursionDepth = parameters.subModuleRecursionDepth;
		copy.sshKeyIdentifier = parameters.sshKeyIdentifier;
		copy.importantBranchPatterns = new ArrayList<>(parameters.importantBranchPatterns);
		copy.userRequestedRefSpecs = new ArrayList<>(parameters.userRequestedRefSpecs);
		copy.cloneDirectory = parameters.cloneDirectory;
		copy.connectorType = parameters.connectorType;
		return new GitRepositoryConnectorBuilder(copy);
	}

	/** Returns the git repository info index, or null if it is not set. */
	public @Nullable GitRepositoryInfoIndex getGitInfoIndex() {
		return gitInfoIndex;
	}

	/** Returns the server option index. */
	public ServerOptionIndex getServerOptionIndex() {
		return requireSet(serverOptionIndex, "server option index");
	}

	/** Returns the access token index. */
	public AccessTokenIndex getAccessTokenIndex() {
		return requireSet(accessTokenIndex, "access token index");
	}

	/** Returns the index of postponed rollbacks. */
	public PostponedRollbackIndex getPostponedRollbackIndex() {
		return requireSet(postponedRollbackIndex, "postponed rollback index");
	}

	/** Returns the index of pending garbage collections. */
	public PendingGarbageCollectionIndex getPendingGarbageCollectionIndex() {
		return requireSet(pendingGarbageCollectionIndex, "pending garbage collection index");
	}

	/** Returns the index of source branches of cross repository merge requests. */
	public CrossRepositoryMergeRequestSourceBranchesIndex getCrossRepositoryMergeRequestSourceBranchesIndex() {
		return requireSet(crossRepositoryMergeRequestSourceBranchesIndex,
				"cross repository merge request source branches index");
	}

	/** Returns the project index, or null if it is not set (outside of analysis steps). */
	public @Nullable ProjectIndex getProjectIndex() {
		return projectIndex;
	}

	/**
	 * Opens the branch pointer index for writing the current pointers: it reads the head of
	 * {@link GitBranchPointerIndex#HISTORY_BRANCH_NAME} and writes at the current time.
	 */
	public GitBranchPointerIndex openBranchPointerIndex() throws RepositoryException {
		IBranchingLayer branchingLayer = requireSet(branchPointerIndexBranchingLayer, "branch pointer index");
		try {
			return new GitBranchPointerIndex(branchingLayer.openStore(HistoryAccessOption
					.readHeadWriteTimestamp(GitBranchPointerIndex.HISTORY_BRANCH_NAME, System.currentTimeMillis())));
		} catch (StorageException e) {
			throw new RepositoryException("Could not open the branch pointer index.", e);
		}
	}

	private static <T> T requireSet(@Nullable T index, String description) {
		if (index == null) {
			throw new IllegalStateException("The " + description + " of the git connector parameters is not set.");
		}
		return index;
	}

	/** Whether sub modules are included. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns how deep nested sub modules are followed. */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the identifier of the SSH key to use, or null. */
	public @Nullable String getSshKeyIdentifier() {
		return sshKeyIdentifier;
	}

	/** Returns the compiled important branch patterns. */
	public PatternList getImportantBranchPatterns() {
		return new PatternList(CollectionUtils.map(importantBranchPatterns, Pattern::compile));
	}

	/** Returns the ref specs requested in addition to the default ones. */
	public List<String> getUserRequestedRefSpecs() {
		return userRequestedRefSpecs;
	}

	/**
	 * Returns the directory for the clone: the one set in the builder or else the one configured on the server.
	 */
	public Path getRepositoryCloneDirectory() throws RepositoryException {
		if (cloneDirectory != null) {
			return cloneDirectory;
		}
		try {
			return RepositoryCloneOption.getRepositoryCloneDirectory(getServerOptionIndex());
		} catch (StorageException e) {
			throw new RepositoryException("No working directory configured. Please configure one under Admin > Settings",
					e);
		}
	}

	/** Builder for {@link GitRepositoryConnectorParameterStep}. */
	public static class GitRepositoryConnectorBuilder {

		/** The parameters being built. */
		private final GitRepositoryConnectorParameterStep parameters;

		private GitRepositoryConnectorBuilder(GitRepositoryConnectorParameterStep parameters) {
			this.parameters = parameters;
		}

		/** Sets whether sub modules are included. */
		public GitRepositoryConnectorBuilder withIsIncludeSubModules(boolean includeSubModules) {
			parameters.includeSubModules = includeSubModules;
			return this;
		}

		/** Sets how deep nested sub modules are followed. */
		public GitRepositoryConnectorBuilder withSubModuleRecursionDepth(int subModuleRecursionDepth) {
			parameters.subModuleRecursionDepth = subModuleRecursionDepth;
			return this;
		}

		/** Sets the identifier of the SSH key to use. */
		public GitRepositoryConnectorBuilder withSshKeyIdentifier(@Nullable String sshKeyIdentifier) {
			parameters.sshKeyIdentifier = sshKeyIdentifier;
			return this;
		}

		/** Sets the regular expressions of the important branches. */
		public GitRepositoryConnectorBuilder withImportantBranchPatterns(List<String> importantBranchPatterns) {
			parameters.importantBranchPatterns = new ArrayList<>(importantBranchPatterns);
			return this;
		}

		/** Sets the ref specs requested in addition to the default ones. */
		public GitRepositoryConnectorBuilder withUserRequestedRefSpecs(Collection<String> userRequestedRefSpecs) {
			parameters.userRequestedRefSpecs = new ArrayList<>(userRequestedRefSpecs);
			return this;
		}

		/** Sets the directory for the clone. */
		public GitRepositoryConnectorBuilder withCloneDirectory(Path cloneDirectory) {
			parameters.cloneDirectory = cloneDirectory;
			return this;
		}

		/** Sets the type of the connector these parameters belong to. */
		public GitRepositoryConnectorBuilder withConnectorType(ERepositoryConnector connectorType) {
			parameters.connectorType = connectorType;
			return this;
		}

		/** Returns the built parameters. */
		public GitRepositoryConnectorParameterStep build() {
			return parameters;
		}
	}
}
