package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Receives the git specific parameters of git based repository connectors (sub modules, SSH key, important branches,
 * additional ref specs) together with the git indices the connection works on. Instances are created with
 * {@link #builder(GitIndices, IBranchingLayer)}.
 */
public class GitRepositoryConnectorParameterStep {

	/** The git indices, or null if not set. */
	private @Nullable GitIndices gitIndices;

	/** The branching layer of the branch pointer index, or null if not set. */
	private @Nullable IBranchingLayer branchPointerIndexBranchingLayer;

	/** Whether sub modules are included. */
	private boolean includeSubModules;

	/** How deep nested sub modules are followed. */
	private int subModuleRecursionDepth;

	/** Identifier of the SSH key to use, or null. */
	private @Nullable String sshKeyIdentifier;

	/** Regular expressions of the important branches. */
	private List<String> importantBranchPatterns = new ArrayList<>();

	/** Ref specs requested in addition to the default ones. */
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
		parameters.gitIndices = gitIndices;
		parameters.branchPointerIndexBranchingLayer = branchPointerIndexBranchingLayer;
		return new GitRepositoryConnectorBuilder(parameters);
	}

	/** Returns a builder that starts from a copy of the given parameters. */
	public static GitRepositoryConnectorBuilder builder(GitRepositoryConnectorParameterStep parameters) {
		GitRepositoryConnectorParameterStep copy = new GitRepositoryConnectorParameterStep();
		copy.gitIndices = parameters.gitIndices;
		copy.branchPointerIndexBranchingLayer = parameters.branchPointerIndexBranchingLayer;
		copy.includeSubModules = parameters.includeSubModules;
		copy.subModuleRecursionDepth = parameters.subModuleRecursionDepth;
		copy.sshKeyIdentifier = parameters.sshKeyIdentifier;
		copy.importantBranchPatterns = new ArrayList<>(parameters.importantBranchPatterns);
		copy.userRequestedRefSpecs = new ArrayList<>(parameters.userRequestedRefSpecs);
		copy.cloneDirectory = parameters.cloneDirectory;
		copy.connectorType = parameters.connectorType;
		return new GitRepositoryConnectorBuilder(copy);
	}

	/** Returns the git repository info index, or null if no indices are set. */
	public @Nullable GitRepositoryInfoIndex getGitInfoIndex() {
		if (gitIndices == null) {
			return null;
		}
		return gitIndices.gitInfoIndex();
	}

	/** Returns the server option index. */
	public ServerOptionIndex getServerOptionIndex() {
		return getGitIndices().serverOptionIndex();
	}

	/** Returns the access token index. */
	public AccessTokenIndex getAccessTokenIndex() {
		return getGitIndices().accessTokenIndex();
	}

	/** Returns the index of postponed rollbacks. */
	public PostponedRollbackIndex getPostponedRollbackIndex() {
		return getGitIndices().postponedRollbackIndex();
	}

	/** Returns the index of pending garbage collections. */
	public PendingGarbageCollectionIndex getPendingGarbageCollectionIndex() {
		return getGitIndices().pendingGarbageCollectionIndex();
	}

	/** Returns the index of source branches of cross repository merge requests. */
	public CrossRepositoryMergeRequestSourceBranchesIndex getCrossRepositoryMergeRequestSourceBranchesIndex() {
		return getGitIndices().crossRepositoryMergeRequestSourceBranchesIndex();
	}

	private GitIndices getGitIndices() {
		if (gitIndices == null) {
			throw new IllegalStateException("The git indices of the connector parameters are not set.");
		}
		return gitIndices;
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
