/*
 * Resolves a revision or tag to a CommitDescriptor (branch name plus commit timestamp), and lists
 * refs matching requested prefixes, using a Git clone whose bookkeeping lives in the project's
 * index storage. Each public method returns an empty result at once when credentials are null.
 * Otherwise it builds a fresh GitRepositoryConnection from the connector descriptor, server
 * options and several global and project indices, optionally synchronizes it, and then queries it.
 * Revision lookup reads the persisted commit-to-branch map and rebuilds that map only on a miss.
 * Repository, configuration and missing-element failures are logged and turned into empty results,
 * while StorageException propagates to the caller.
 */
package com.melnevo.index.repository.git;

import com.amazonaws.util.StringUtils;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.nio.file.Path;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.eclipse.jgit.lib.Ref;

/**
 * Tries to resolve a revision to a commit time and potentially the branch it was pushed to, given an index-persistent
 * git repository.
 */
public class GitRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();
	private final GitRepositoryConnectorDescriptor gitConnectorDescriptor;
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Project storage for the connection's indices, wrapped in a transactional layer that shares
	 * the per-project cache provider.
	 */
	private final ProjectStorageSystem projectStorageSystem;
	private final ExternalCredentials credentials;
	private final String repositoryNameOrPathSuffix;
	private final Path cloneDirectory;

	public GitRevisionResolver(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
							   String repositoryNameOrPathSuffix, InternalProjectId project, ExternalCredentials credentials,
							   IndexLayer indexLayer) throws StorageException {
		this.gitConnectorDescriptor = gitConnectorDescriptor;

		// Opened once and reused for the global indices (server options, access tokens, pending
		// garbage collection) of every connection this instance builds.
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();

		StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider = indexLayer
				.getStorageSystemCacheProvider(project.toString());
		// The project storage is wrapped in a TransactionalStorageSystem that gets in-memory
		// stores from InMemoryStore::new and uses the same cache provider as the outer
		// ProjectStorageSystem.
		TransactionalStorageSystem transactionStorageSystem = new TransactionalStorageSystem(indexLayer
				.openProjectStorageSystem(project), storageSystemCacheProvider, InMemoryStore::new);
		this.projectStorageSystem = new ProjectStorageSystem(transactionStorageSystem, storageSystemCacheProvider);

		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
		this.credentials = credentials;
		// The clone directory is read from the server options once, so every connection made by
		// this instance uses the same directory.
		this.cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}


	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
		// This check must come first, because the catch block below dereferences credentials to
		// log their name.
		if (credentials == null) {
			LOGGER.error(
					"External credentials of account '{}' for GitRevisionResolver for repository '{}' in connector '{}' are missing.",
					gitConnectorDescriptor.getAccountIdentifier(),
					repositoryNameOrPathSuffix,
					gitConnectorDescriptor.getConnectorIdentifier()
			);

			return Optional.empty();
		}
		try {
			// The info index is opened once and handed to both the connection and resolveRevision,
			// so the branch map rebuilt by the connection is the one read back afterwards.
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnection connection = getConnection(gitInfoIndex);
			// Fetching first lets commits pushed since the last sync be found; if synchronization
			// fails, the exception reaches the catch below and the result is empty.
			synchronizeRepository(connection);

			return resolveRevision(connection, gitInfoIndex, revision, gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn(
					"GitRevisionResolver failed to find revision in this repository connector. This can happen, "
							+ "as we sometimes try to find the revision in _any_ of the configured connectors in a project."
							+ "Tried to find revision '{}' using repository connector '{}'. Tried connecting with credentials '{}'.",
					revision,
					gitConnectorDescriptor.getConnectorIdentifier(),
					credentials.credentialsName
			);
			return Optional.empty();
		}
	}

	/**
	 * Resolves the given tag name to a commit descriptor, using the persistent Git repository data.
	 */
	public Optional<CommitDescriptor> resolveTagToCommitDescriptor(String tagName) throws StorageException {
		// Unlike resolveToCommitDescriptor, missing credentials are not logged here.
		if (credentials == null) {
			return Optional.empty();
		}

		try {
			// No synchronization happens here, so the tag must already exist in the local clone.
			GitRepositoryConnection connection = getConnection(openGitInfoIndex());
			// An unknown tag makes orElseThrow raise NoSuchElementException, which the catch below
			// turns into an empty result.
			String revision = GitUtils.getTaggedRevision(connection.getRepository(), tagName).orElseThrow();
			return resolveRevision(connection, openGitInfoIndex(), revision,
					gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Could not resolve tag: {} in Git repository at URI: {}", tagName, credentials.uri, e);
			return Optional.empty();
		}
	}

	/**
	 * Returns all Git refs that match any of the configured prefixes.
	 *
	 * @return a {@link PairList} mapping the ref names to their display names
	 */
	public PairList<String, String> getRefsByPrefix(Map<String, Pattern> requestedRefs, boolean synchronizeRepository)
			throws StorageException {
		if (credentials == null) {
			return new PairList<>();
		}

		try {
			GitRepositoryConnection connection = getConnection(openGitInfoIndex());
			// With false, only refs already present in the local clone are listed.
			if (synchronizeRepository) {
				synchronizeRepository(connection);
			}

			PairList<String, String> resultRefs = new PairList<>();
			// Each key is a ref prefix and its pattern derives the display name. A ref matching
			// several prefixes is added once per prefix, because PairList keeps duplicates.
			for (var requestedRefsEntry : requestedRefs.entrySet()) {
				connection.getRefsByPrefix(requestedRefsEntry.getKey()).stream()
						.map(ref -> asRefNamePair(ref, requestedRefsEntry))
						.forEach(resultRefs::add);
			}

			return resultRefs;
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			// Any failure drops the pairs gathered so far and returns an empty list.
			LOGGER.warn("Failed to read requested refs from Git repository at URI: {}", credentials.uri, e);
			return new PairList<>();
		}
	}

	/**
	 * Pairs the full ref name with a display name taken from the first capture group of the
	 * pattern, or with the full name itself when that group is empty or absent. For example,
	 * pattern refs/heads/(.+) on refs/heads/main gives (refs/heads/main, main), while a
	 * non-matching ref gives its name twice. A pattern that matches must define at least one
	 * group, or group(1) throws IndexOutOfBoundsException.
	 */
	private static Pair<String, String> asRefNamePair(Ref ref, Map.Entry<String, Pattern> requestedRefsEntry) {
		Matcher matcher = requestedRefsEntry.getValue().matcher(ref.getName());
		String displayName = null;
		// find() rather than matches(), so the pattern may match any part of the ref name.
		if (matcher.find()) {
			displayName = matcher.group(1);
		}

		if (StringUtils.isNullOrEmpty(displayName)) {
			LOGGER.debug(
					"Pattern `{}` for extracting display name failed to extract a display name for ref '{}'.",
					matcher.pattern(),
					ref.getName()
			);
			displayName = ref.getName();
		}
		return new Pair<>(ref.getName(), displayName);
	}


	/**
	 * Looks up the revision's branch in the persisted commit-to-branch map. On a miss it runs the
	 * path-building algorithm and looks again, falling back to the connection's default branch.
	 * The commit timestamp is read from the repository, and the branch name is passed through the
	 * connector's branch transformations before the descriptor is built.
	 */
	private static Optional<CommitDescriptor> resolveRevision(GitRepositoryConnection connection,
															  GitRepositoryInfoIndex gitInfoIndex, String revision, StringTransformation branchTransformations)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// The commit tree is backed by a new InMemoryStore, so it lives only for this call. The
		// facade supplies the configured branch renaming.
		BranchRenamingCommitTreeFacade commitTree = new BranchRenamingCommitTreeFacade(branchTransformations,
				new CommitTreeIndex(new InMemoryStore()));
		String branchName = gitInfoIndex.getBranchNamesByCommitName().get(revision);
		if (branchName == null) {
			// fallback: rebuild the branch information if the revision is not yet known
			connection.runPathBuildingAlgorithmAndPersistResults(commitTree);
			// A revision still unknown after the rebuild is attributed to the default branch.
			branchName = gitInfoIndex.getBranchNamesByCommitName()
					.getOrDefault(revision, connection.getDefaultBranchName());
		}
		// When no timestamp can be read, the result is empty even though a branch name was found.
		Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(connection.getRepository(), revision);
		String finalBranchName = branchName;
		return optionalTimestamp
				.map(timestamp -> new CommitDescriptor(commitTree.renameBranch(finalBranchName), timestamp));
	}

	private void synchronizeRepository(GitRepositoryConnection connection)
			throws RepositoryException, ProjectConfigurationException {
		// The protocol is derived from the local repository location, and only non-FILE
		// repositories are fetched.
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(connection.repository.getLocation());
		if (protocol != EGitProtocol.FILE) {
			// Repositories accessed via the file protocol are not synchronized.
			try {
				connection.doSynchronize();
			} catch (RepositoryException e) {
				LOGGER.warn("Could not synchronize repository before revision resolution (Uri: " + credentials.uri
						+ "): " + e.getMessage(), e);
				// Rethrown after logging, so the caller's catch returns an empty result instead of
				// resolving against stale data.
				throw e;
			}
		}
	}

	/**
	 * Builds a new connection on each call, with cancellation disabled. The private key option is
	 * set only when the descriptor names a key id; otherwise null is passed to GitCredentials.
	 */
	private GitRepositoryConnection getConnection(GitRepositoryInfoIndex gitInfoIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {
		ServerOptionIndex serverOptionIndex =
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		Optional<GitPrivateKeyOption> keyOption = Optional.empty();
		if (gitConnectorDescriptor.getPrivateKeyId() != null) {
			keyOption = GitRepositoryConnector
					.getPrivateKeyOption(serverOptionIndex, gitConnectorDescriptor.getPrivateKeyId(),
							gitConnectorDescriptor.getAccountIdentifier());
		}
		// The repository URI is adjusted and converted by GitRepositoryConnector before it is
		// paired with the credentials and optional key.
		GitCredentials gitCredentials = new GitCredentials(credentials, GitRepositoryConnector
				.adjustGitUrlAndConvertToUri(gitConnectorDescriptor.getRepositoryUri().toString()), keyOption.orElse(null));

		return new GitRepositoryConnection(buildBaseParameters(), buildGitParameters(getIndices(serverOptionIndex, gitInfoIndex)),
				gitCredentials, ICancelable.neverCanceled());
	}

	/**
	 * Copies the default branch, the branch include and exclude patterns, the branching flag and
	 * the start and end revisions from the descriptor into the base parameters.
	 */
	private RepositoryConnectorBaseParameterStep buildBaseParameters() {
		RepositoryConnectorBaseParameterStep.RepositoryConnectorBaseParameterStepBuilder parameterBuilder =
				RepositoryConnectorBaseParameterStep
						.builder("temp", gitConnectorDescriptor.getDefaultBranchName())
						.withBranchPattern(gitConnectorDescriptor.branchIncludePatterns,
								gitConnectorDescriptor.branchExcludePatterns)
						.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
						.withStartRevision(gitConnectorDescriptor.getStartRevision())
						.withEndRevision(gitConnectorDescriptor.getEndRevision());
		return parameterBuilder.build();
	}

	/**
	 * Only sets the parameters which are necessary for the GitRepositoryConnection.
	 */
	private GitRepositoryConnectorParameterStep buildGitParameters(GitIndices gitIndices) throws StorageException {
		// The branch pointer index is opened as a branching layer named after the repository
		// identifier, so each repository keeps its own pointers.
		GitRepositoryConnectorParameterStep.GitRepositoryConnectorBuilder gitRepositoryConnectorBuilder = GitRepositoryConnectorParameterStep.builder(gitIndices,
				projectStorageSystem.openBranchingLayer(GitBranchPointerIndex.createIndexName(gitConnectorDescriptor.getRepositoryIdentifier()),
						GitBranchPointerIndex.class))
				.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
				.withCloneDirectory(cloneDirectory)
				.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
				.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
				.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
				.withUserRequestedRefSpecs(gitConnectorDescriptor.getUserRequestedRefSpecs());

		return gitRepositoryConnectorBuilder.build();
	}

	/**
	 * Bundles the info index passed in with the access token, postponed rollback, pending garbage
	 * collection and cross-repository merge request indices.
	 */
	private GitIndices getIndices(ServerOptionIndex serverOptionIndex, GitRepositoryInfoIndex gitInfoIndex)
			throws StorageException {
		return new GitIndices(gitInfoIndex, serverOptionIndex,
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				globalStorageSystem.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex());
	}

	/**
	 * The index name is derived from the repository identifier, giving each repository in a
	 * project its own info index.
	 */
	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(gitConnectorDescriptor.getRepositoryIdentifier()), null);
	}

	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex()
			throws StorageException {
		return projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex
						.createIndexName(gitConnectorDescriptor.getRepositoryIdentifier()), null);

	}

}
