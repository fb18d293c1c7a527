package com.melnevo.index.repository;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.testimpact.CommitAndRevision;

import jakarta.ws.rs.NotFoundException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to resolve revisions/commits to commit descriptors.
 */
public final class RevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * For the given combination of revision/commit descriptor string, repository identifier and Melnevo project
	 * resolves a commit descriptor.
	 * <p>
	 * If a revision and repository identifier is given, resolves the revision to a commit descriptor in the Melnevo
	 * project, or if unsuccessful to any of the VCS repositories configured in the project. If only a repository
	 * identifier is given, the revision will only be resolved in the respective repository (if it exists).
	 * <p>
	 * If only a commit descriptor is given, that gets parsed and returned.
	 *
	 * @param commitAndRevision The commit and/or revision string to resolve.
	 * @param userName          The user the request originates from, or null. If a username is supplied, any
	 *                          configured connector authentication profiles for that user will be used when
	 *                          resolving, defaults will be used otherwise.
	 * @return The resolved commit descriptor.
	 * @throws NotFoundException when the revision could not be resolved.
	 */
	public static CommitDescriptor resolveRevisionOrCommit(CommitAndRevision commitAndRevision,
														   @Nullable String userName, InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// A non-empty revision takes precedence over any commit string. The commit is parsed only
		// when no revision is given.
		if (!StringUtils.isEmpty(commitAndRevision.revision())) {
			return new UserAwareRevisionResolver(userName)
					.resolveRevision(commitAndRevision.revision(), commitAndRevision.repository(), projectId,
							indexLayer).orElseThrow(() -> createNotFoundException(commitAndRevision));
		}
		// The current time is passed as the fallback timestamp. It is used when the commit string
		// does not fix one, so repeated calls may resolve to different points in time.
		return UnresolvedCommitDescriptorUtils.resolveCommitWithFallbackTimestamp(commitAndRevision.commit(),
				System.currentTimeMillis(), () -> indexLayer.openProjectStorageSystem(projectId));
	}

	/**
	 * @param userName The user the request originates from, or null. If a username is supplied, any
	 *                 configured connector authentication profiles for that user will be used when
	 *                 resolving, defaults will be used otherwise.
	 * @return The resolved commit descriptor together with revision and repository, or empty if the revision could
	 * not be resolved.
	 */
	public static Optional<Pair<CommitDescriptor, RevisionAndRepository>> resolveRevisionAndRepository(String revision,
																									   @Nullable String repositoryName, @Nullable String userName,
																									   InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// An unresolvable revision yields an empty Optional here instead of a NotFoundException,
		// so callers must handle absence themselves.
		return Optional.ofNullable(new UserAwareRevisionResolver(userName)
				.resolveRevisionToCommit(revision, repositoryName, projectId, indexLayer));
	}

	private static NotFoundException createNotFoundException(CommitAndRevision commitAndRevision) {
		String message;
		// An empty repository means every VCS connector of the project was tried. The message is
		// chosen to match the search that was actually done.
		if (StringUtils.isEmpty(commitAndRevision.repository())) {
			message = "Revision " + commitAndRevision.revision() + " not found in Melnevo and neither in any of the available VCS repositories.";
		} else {
			message = "Revision " + commitAndRevision.revision() + " not found in Melnevo and also in VCS repository identified in Melnevo as: " + commitAndRevision.repository();
		}
		return new NotFoundException(message);
	}

	/** {@link RevisionResolver} that takes into account the currently used username. */
	private static class UserAwareRevisionResolver {

		/**
		 * This is passed into the connector initialization context. Per-user authentication
		 * profiles then apply when connectors are loaded; null means the defaults are used.
		 */
		private final @Nullable String userName;

		public UserAwareRevisionResolver(@Nullable String userName) {
			this.userName = userName;
		}

		public Optional<CommitDescriptor> resolveRevision(String revision, @Nullable String repositoryName,
														  InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {

			Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit = resolveRevisionToCommit(
					revision, repositoryName, projectId, indexLayer);
			if (resolvedCommit == null) {
				return Optional.empty();
			}
			return Optional.of(resolvedCommit.getFirst());
		}

		public @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionToCommit(String revision,
																							   @Nullable String repositoryName, InternalProjectId projectId,
																							   IndexLayer indexLayer) throws StorageException {
			// The same storage system serves both the index lookup and the later write-back, so a
			// VCS hit is cached in this project's revision index.
			CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);

			// The revision index is consulted first because it needs no VCS round trip. The
			// connectors are contacted only when the index has no unambiguous answer.
			Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit = resolveRevisionWithRepositoryRevisionIndex(
					revision, repositoryName, projectStorage);
			if (resolvedCommit != null) {
				return resolvedCommit;
			}
			return resolveRevisionFromRepository(revision, repositoryName, projectId, projectStorage, indexLayer);
		}

		/**
		 * Looks for the given revision in the {@link RepositoryRevisionIndex} and returns the resulting commit
		 * descriptor or null, if the revision is not present or the resulting commit could not be resolved.
		 */
		private static @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionWithRepositoryRevisionIndex(
				String revision, @Nullable String repository, CommitResolvingStorageSystem projectStorage)
				throws StorageException {
			RepositoryRevisionIndex revisionIndex = projectStorage
					.openProjectIndex(RepositoryRevisionIndex.class, null);

			PairList<CommitDescriptor, RevisionAndRepository> possibleRevisions = revisionIndex
					.getProcessedCommits(revision);

			// Filter out entries with synthetic repository identifiers starting with "external-storage-backend-"
			possibleRevisions = possibleRevisions.filter((commit, revisionAndRepository) -> !isExternalStorageBackendRevision(commit, revisionAndRepository));

			int numberOfPossibleCommits = possibleRevisions.size();
			if (numberOfPossibleCommits == 0) {
				LOGGER.warn("Revision {} not found in repository revision index.", revision);
				return null;
			} else if (numberOfPossibleCommits == 1) {
				return possibleRevisions.iterator().next();
			}

			// For multiple possible revisions, a repository identifier must be specified
			if (repository == null) {
				LOGGER.warn("Commits present in multiple repositories but no repository specified for revision '{}': {}",
						revision, possibleRevisions);
				return null;
			}

			for (Pair<CommitDescriptor, RevisionAndRepository> possibleRevision : possibleRevisions) {
				// The comparison is exact and case-sensitive against the stored repository
				// identifier.
				if (possibleRevision.getSecond().repositoryIdentifier().equals(repository)) {
					return possibleRevision;
				}
			}

			LOGGER.warn("Revision {} not found for repository {}", revision, repository);
			return null;
		}

		/**
		 * Returns the resolved revision, or {@code null} in case the revision could not be resolved.
		 */
		private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionFromRepository(String revision,
																									  @Nullable String repositoryName, InternalProjectId projectId,
																									  CommitResolvingStorageSystem projectStorage, IndexLayer indexLayer)
				throws StorageException {
			if (StringUtils.isEmpty(repositoryName)) {
				LOGGER.info(
						"Revision {} not found in Melnevo. Resolving revision from all available VCS repositories.",
						revision);
			} else {
				LOGGER.info(
						"Revision {} not found in Melnevo. Resolving revision from VCS repository identified in Melnevo as {}",
						revision, repositoryName);
			}

			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
					indexLayer);

			// Connectors are tried in configuration order and the first success wins. When no
			// repository is named, an earlier connector shadows later ones that also know the
			// revision.
			for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
				String repositoryIdentifier = connector.getIdentifier();

				// An empty repository name acts as a wildcard. A non-empty name that matches no
				// connector identifier resolves nothing.
				if (!StringUtils.isEmpty(repositoryName) && !repositoryName.equals(repositoryIdentifier)) {
					continue;
				}

				CommitDescriptor resolvedCommit = resolveRevisionFromConnector(
						revision, connector, projectId,
						indexLayer
				);

				if (resolvedCommit != null) {
					// The result is written back so that the next lookup of this revision is
					// answered from the index. The stored key includes the repository, so the same
					// revision in another repository stays separate.
					saveResolvedCommitToIndex(revision, repositoryIdentifier, resolvedCommit, projectStorage);

					LOGGER.info("Revision {} successfully resolved to {}", revision,
							resolvedCommit.toServiceCallFormat());

					return new Pair<>(resolvedCommit,
							new RevisionAndRepository(revision, connector.getIdentifier()));
				}
			}

			// Revision could not be resolved from the VCS
			return null;
		}

		private @Nullable CommitDescriptor resolveRevisionFromConnector(String revision,
																		ConnectorConfiguration connectorConfiguration, InternalProjectId projectId,
																		IndexLayer indexLayer) throws StorageException {
			ConnectorDescriptorBase connectorDescriptor =
					loadConnector(projectId, connectorConfiguration, indexLayer);
			// Connectors that are not repository connectors, or that failed to load (null), are
			// skipped without error.
			if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase repositoryConnectorDescriptor) {
				return tryResolveCommit(revision, repositoryConnectorDescriptor, projectId, indexLayer);
			}
			return null;
		}

		private @Nullable ConnectorDescriptorBase loadConnector(
				InternalProjectId project,
				ConnectorConfiguration connector,
				IndexLayer indexLayer
		) throws StorageException {
			try {
				return ConnectorUtils.loadConnector(
						connector,
						new ConfigurationInitializationContext(
								userName,
								indexLayer,
								indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
								ConfigurationInitializationContext.EInitializationReason.OTHER
						),
						project
				);
			} catch (ProjectConfigurationException e) {
				// A connector whose configuration cannot be loaded is logged and skipped, so the
				// remaining connectors are still tried.
				LOGGER.warn("Failed to load connector {} during external upload.", connector.getIdentifier());
				return null;
			}
		}

		/**
		 * Tries to resolve the revision with a revision resolver suitable for the given connector.
		 */
		private static @Nullable CommitDescriptor tryResolveCommit(String revision,
																   RepositoryConnectorDescriptorBase connectorDescriptor, InternalProjectId projectId,
																   IndexLayer indexLayer) throws StorageException {
			Optional<IRevisionResolver> revisionResolver = RevisionResolverFactory.getRevisionResolver(connectorDescriptor, projectId, indexLayer);
			if (revisionResolver.isEmpty()) {
				return null;
			}
			// Connector types without a resolver, and revisions the resolver does not find, both
			// end up as null. The caller then moves on to the next connector.
			return revisionResolver.get().resolveToCommitDescriptor(revision).orElse(null);
		}

		/**
		 * Stores the newly resolved revision and associated repository identifier in the storage system.
		 */
		private static void saveResolvedCommitToIndex(String revision, String repositoryIdentifier,
													  CommitDescriptor commitDescriptor, CommitResolvingStorageSystem projectStorage) throws StorageException {
			RepositoryRevisionIndex revisionIndex = projectStorage
					.openProjectIndex(RepositoryRevisionIndex.class, null);
			revisionIndex.setProcessedCommit(
					new RevisionAndRepository(revision, repositoryIdentifier), commitDescriptor);
		}
	}

	/**
	 * Helper method that returns true iff the given revision belongs to a synthetic repository identifier of an
	 * external storage backend.
	 */
	private static boolean isExternalStorageBackendRevision(CommitDescriptor commit,
															RevisionAndRepository revisionAndRepository) {
		// The match is a case-sensitive prefix match on the repository identifier.
		return revisionAndRepository.repositoryIdentifier()
				.startsWith("external-storage-backend-");
	}

}
