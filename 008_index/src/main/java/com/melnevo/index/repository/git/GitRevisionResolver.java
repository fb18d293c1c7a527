/*
 * Resolves revision names and tag names to commit descriptors, each a branch plus a timestamp,
 * against the git repository set up by a connector descriptor, and lists refs under requested
 * prefixes. Each public method returns an empty result when the credentials are null. Otherwise it
 * opens a GitRepositoryConnection, built from the descriptor, the connector's git info index and
 * several global and project indices. A revision's branch is read from the info index; if it is
 * absent, the path building algorithm fills the index and the lookup is retried. Repository,
 * configuration and missing-element failures are logged and turned into empty results, while
 * storage errors propagate to the caller.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.IRevisionResolver;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.nio.file.Path;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.optional.OptionalWithException;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;

/**
 * Resolves the given revision name to a commit descriptor from a git repository using jgit. Repositories that are not
 * accessed via the file protocol are synchronized before the revision is resolved.
 */
public class GitRevisionResolver implements IRevisionResolver {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Supplies the repository URI, account and connector identifiers, branch patterns, start and
	 * end revisions, submodule settings and the branch transformation that every connection and
	 * lookup here is built from.
	 */
	private final GitRepositoryConnectorDescriptor gitConnectorDescriptor;

	/**
	 * Opened once in the constructor and reused for server options, access tokens and pending
	 * garbage collection lookups.
	 */
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Project storage wrapped in a TransactionalStorageSystem; the project indices and the branch
	 * pointer layer used by connections come from here.
	 */
	private final ProjectStorageSystem projectStorageSystem;
	/** External account credentials used to access the repository. May be null. */
	private final ExternalAccount credentials;
	/**
	 * Used here only in the log message for missing credentials.
	 */
	private final String repositoryPath;
	/**
	 * Read from the server options once at construction, so a later change of the clone directory
	 * option is not seen by an existing instance.
	 */
	private final Path cloneDirectory;

	/**
	 * Creates a new revision resolver for given options.
	 */
	public GitRevisionResolver(GitRepositoryConnectorDescriptor gitConnectorDescriptor, String repositoryPath,
							   InternalProjectId project, ExternalAccount credentials,
							   IndexLayer indexLayer)
			throws StorageException {
		this.gitConnectorDescriptor = gitConnectorDescriptor;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The same cache provider, keyed by the project's string form, is handed to both the
		// transactional wrapper and the project storage system built on it.
		StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider = indexLayer.getStorageSystemCacheProvider(project.toString());

		TransactionalStorageSystem transactionStorageSystem = new TransactionalStorageSystem(indexLayer.openProjectStorageSystem(project), storageSystemCacheProvider, InMemoryStore::new);
		this.projectStorageSystem = new ProjectStorageSystem(transactionStorageSystem, storageSystemCacheProvider);

		this.repositoryPath = repositoryPath;
		this.credentials = credentials;
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		this.cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex);
	}


	/**
	 * Resolves the given revision name to a commit descriptor of a git repository.
	 * Synchronizes the local mirror before resolving.
	 */
	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
		// Null credentials make this method log an error and return empty; the tag and ref methods
		// return empty without logging.
		if (credentials == null) {
			LOGGER.error(
					"External credentials of account '{}' for GitRevisionResolver for repository '{}' " +
							"in connector '{}' are missing.", gitConnectorDescriptor.getAccountIdentifier(),
					repositoryPath, gitConnectorDescriptor.getConnectorIdentifier());
			return Optional.empty();
		}
		// The same info index instance is given to the connection and to the lookup, so branch
		// names persisted through the connection are read back from it.
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
		try (GitRepositoryConnection connection = getConnection(gitInfoIndex)) {
			// Runs before the lookup so the mirror is up to date; a failed synchronization throws
			// RepositoryException and ends in the catch below.
			synchronizeRepository(connection);
			return resolveRevision(connection, gitInfoIndex, revision,
					gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("GitRevisionResolver failed to find revision in this repository connector. " +
							"This can happen, as we sometimes try to find the revision in _any_ of " +
							"the configured connectors in a project." +
							"Tried to find revision '{}' using repository connector '{}'. " +
							"Tried connecting with credentials '{}'.", revision,
					gitConnectorDescriptor.getConnectorIdentifier(), credentials.accountName);
		}
		// Reached only after one of the caught exceptions.
		return Optional.empty();
	}

	/**
	 * Resolves the given tag name in a git repository.
	 */
	public Optional<CommitDescriptor> resolveTagToCommitDescriptor(String tagName) throws StorageException {
		if (credentials == null) {
			return Optional.empty();
		}
		try {
			// No synchronization happens here, so the tag is looked up in the mirror as it
			// currently is.
			GitRepositoryConnection connection = getConnection(openGitInfoIndex());
			// A missing tag turns the empty Optional into a NoSuchElementException, which the
			// catch below maps to an empty result.
			String revision =
					GitUtils.getTaggedRevision(connection.getRepository(), tagName).orElseThrow();
			return resolveRevision(connection, openGitInfoIndex(), revision,
					gitConnectorDescriptor.getBranchTransformation());
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn(
					"Could not resolve tag: {} in Git repository at URI: {}",
					tagName, credentials.uri, e);
			return Optional.empty();
		}
	}

	/**
	 * Obtains all references (branches) from the connected Git instances that match the prefixes.
	 */
	public PairList<String, String> getRefsByPrefix(Map<String, Pattern> requestedRefs,
													boolean synchronizeRepository) throws StorageException {
		if (credentials == null) {
			return new PairList<>();
		}

		try {
			GitRepositoryConnection connection = getConnection(openGitInfoIndex());
			// Callers that have just synchronized can pass false to skip a second synchronization.
			if (synchronizeRepository) {
				synchronizeRepository(connection);
			}

			PairList<String, String> resultRefs = new PairList<>();
			// Each key is a ref prefix and its pattern extracts the display name; results are
			// appended in map iteration order, so a ref under two overlapping prefixes is added
			// once per prefix.
			for (Entry<String, Pattern> requestedRefsEntry : requestedRefs.entrySet()) {
				connection.getRefsByPrefix(requestedRefsEntry.getKey()).stream()
						.map(ref -> asRefNamePair(ref, requestedRefsEntry)).forEach(resultRefs::add);
			}
			return resultRefs;
		} catch (RepositoryException | ProjectConfigurationException | NoSuchElementException e) {
			LOGGER.warn("Failed to read requested refs from Git repository at URI: {}", credentials.uri, e);
			return new PairList<>();
		}
	}

	/** Maps a git {@link Ref} Object and its prefix to a {@link Pair}. */
	private static Pair<String, String> asRefNamePair(Ref ref, Entry<String, Pattern> requestedRefsEntry) {
		// find searches anywhere in the name, and group 1 is read on a match, so the pattern needs
		// at least one capturing group; for example, refs/heads/(.*) on refs/heads/main gives
		// main.
		Matcher matcher = requestedRefsEntry.getValue().matcher(ref.getName());
		String displayName = null;
		if (matcher.find()) {
			displayName = matcher.group(1);
		}

		// When the pattern does not match, or the captured group is empty, the full ref name is
		// used as the display name.
		if (StringUtils.isEmpty(displayName)) {
			LOGGER.debug(
					"Pattern `{}` for extracting display name failed to extract a display name for ref '{}'.",
					matcher.pattern(), ref.getName());
			displayName = ref.getName();
		}
		return new Pair<>(ref.getName(), displayName);
	}

	/**
	 * Helper method to resolve the given revision in the repository connected via the given connection.
	 */
	private static Optional<CommitDescriptor> resolveRevision(GitRepositoryConnection connection,
															  GitRepositoryInfoIndex gitInfoIndex, String revision,
															  StringTransformation branchTransformations)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// A fresh in-memory commit tree is built for each call; the facade applies the branch
		// transformation when renameBranch is called.
		BranchRenamingCommitTreeFacade commitTree =
				new BranchRenamingCommitTreeFacade(branchTransformations, new CommitTreeIndex(new InMemoryStore()));
		// The branch is taken from the info index if known, otherwise from the path building
		// fallback; its timestamp is then read from the repository, and if no timestamp is found
		// the mapper yields null instead of a descriptor.
		return OptionalWithException.ofNullable(gitInfoIndex.getBranchNamesByCommitName().get(revision))
				.or(() -> resolveBranchWithBranchLabeler(connection, gitInfoIndex, revision, commitTree))
				.map(branch -> GitUtils.getTimestampFromRevision(connection.getRepository(), revision)
						.map(timestamp -> new CommitDescriptor(commitTree.renameBranch(branch), timestamp))
						.orElse(null))
				.unwrap();
	}

	/**
	 * Helper method to resolve a branch for a revision by running the path building algorithm.
	 */
	private static OptionalWithException<String> resolveBranchWithBranchLabeler(GitRepositoryConnection connection,
																				GitRepositoryInfoIndex gitInfoIndex,
																				String revision,
																				BranchRenamingCommitTreeFacade commitTree)
			throws RepositoryException {
		try {
			// Persists its results into the connection's info index, which is why the same lookup
			// repeated on the next line can now succeed; a revision still unmapped gives an empty
			// result.
			connection.runPathBuildingAlgorithmAndPersistResults(commitTree);
			return OptionalWithException.ofNullable(gitInfoIndex.getBranchNamesByCommitName().get(revision));
		} catch (StorageException e) {
			// Wrapped because only RepositoryException is declared, which the public callers catch
			// and log.
			throw new RepositoryException(e);
		}
	}

	/** Synchronizes the repository behind the connection. */
	private void synchronizeRepository(GitRepositoryConnection connection)
			throws RepositoryException, ProjectConfigurationException {
		// Repositories reached via the file protocol are skipped; all other protocols are
		// synchronized.
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(connection.repository.getLocation());
		if (protocol != EGitProtocol.FILE) {
			try {
				connection.doSynchronize();
			} catch (RepositoryException e) {
				LOGGER.warn(
						"Could not synchronize repository before revision resolution (Uri: {}): {}",
						credentials.uri, e.getMessage(), e);
				// Rethrown after logging so the caller's catch still turns it into an empty
				// result.
				throw e;
			}
		}
	}

	/**
	 * Opens Git repository connection that is sufficient for revision resolution.
	 */
	private GitRepositoryConnection getConnection(GitRepositoryInfoIndex gitInfoIndex)
			throws RepositoryException, ProjectConfigurationException, StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);

		Optional<GitPrivateKeyOption> keyOption = Optional.empty();
		// The private key option is only looked up when the descriptor has a key id; otherwise the
		// credentials get a null key.
		if (gitConnectorDescriptor.getPrivateKeyId() != null) {
			keyOption = GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex,
					gitConnectorDescriptor.getPrivateKeyId(),
					gitConnectorDescriptor.getAccountIdentifier());
		}

		GitCredentials gitCredentials =
				new GitCredentials(credentials,
						GitRepositoryConnector.adjustGitUrlAndConvertToUri(gitConnectorDescriptor.getRepositoryUri().toString()),
						keyOption.orElse(null));

		// The connection is created as never cancelable, so a long synchronization or path build
		// cannot be interrupted through it.
		return new GitRepositoryConnection(buildBaseParameters(),
				buildGitParameters(getIndices(serverOptionIndex, gitInfoIndex)), gitCredentials,
				ICancelable.neverCanceled());

	}

	/**
	 * Builds the base parameters for the Git connection.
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
	 * Builds the Git-specific parameters for the Git connection.
	 */
	private GitRepositoryConnectorParameterStep buildGitParameters(GitIndices gitIndices)
			throws StorageException {
		GitRepositoryConnectorParameterStep.GitRepositoryConnectorBuilder gitRepositoryConnectorBuilder =
				GitRepositoryConnectorParameterStep
						.builder(gitIndices,
								projectStorageSystem.openBranchingLayer(GitBranchPointerIndex.createIndexName(
										gitConnectorDescriptor.getConnectorIdentifier()),
										GitBranchPointerIndex.class))
						.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
						.withCloneDirectory(cloneDirectory)
						.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
						.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
						.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
						.withUserRequestedRefSpecs(gitConnectorDescriptor.getUserRequestedRefSpecs())
						.withConnectorType(gitConnectorDescriptor.getRepositoryType());
		return gitRepositoryConnectorBuilder.build();
	}

	/**
	 * Opens the Git indices for the Git connection.
	 */
	private GitIndices getIndices(ServerOptionIndex serverOptionIndex, GitRepositoryInfoIndex gitInfoIndex)
			throws StorageException {
		// Mixes global indices (access tokens, pending garbage collection) with project indices
		// (rollbacks, revisions, cross-repository merge request branches), all opened anew for
		// each connection.
		return new GitIndices(
				gitInfoIndex,
				serverOptionIndex,
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null),
				globalStorageSystem.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex()
		);
	}

	/**
	 * Opens a git connection info index.
	 */
	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		// The index name is derived from the connector identifier, so connectors in one project
		// keep separate repository info.
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(gitConnectorDescriptor.getConnectorIdentifier()), null);
	}

	/**
	 * Opens an index of branches that provide changes for merge requests from projects different from the one the
	 * connector is connected to.
	 */
	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex()
			throws StorageException {
		// Named per connector like the info index, and handed to the connection through the
		// indices built for it.
		return projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(
						gitConnectorDescriptor.getConnectorIdentifier()), null);
	}

}
