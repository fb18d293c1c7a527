package com.melnevo.index.repository;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRevisionResolver;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Utility for resolving a revision string to a commit from either Melnevo or a repository connector. */
@NullMarked
public final class RevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;
	private final @Nullable String userName;

	private RevisionResolver(IndexLayer indexLayer, InternalProjectId projectId, @Nullable String userName) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.userName = userName;
	}

	/**
	 * If a non-empty revision is specified, it is resolved to a commit descriptor from either Melnevo or the
	 * repository connectors. If no commit is found for the revision, an exception is thrown.
	 * <p>
	 * Otherwise, if the revision is null or empty, the given commit is resolved. If the commit is a HEAD commit, the
	 * current time is taken as timestamp. Otherwise, the commit is returned as is.
	 */
	public static CommitDescriptor resolveRevisionOrCommit(UnresolvedCommitDescriptor commit,
														   @Nullable String revision, @Nullable String connectorId,
														   String userName, InternalProjectId projectId,
														   IndexLayer indexLayer) throws StorageException {
		// A revision takes precedence over the commit; the commit is only used when the revision
		// is null or empty. An unresolvable revision ends in a NotFoundException rather than a
		// fallback to the commit.
		if (!StringUtils.isEmpty(revision)) {
			return new RevisionResolver(indexLayer, projectId, userName).resolveRevision(revision, connectorId)
					.orElseThrow(() -> createNotFoundException(revision, connectorId));
		} else {
			CommitDescriptor commitDescriptor = UnresolvedCommitDescriptorUtils.resolve(commit,
					() -> indexLayer.openProjectStorageSystem(projectId));
			// set timestamp to "now" if the HEAD commit was requested
			if (commitDescriptor.isHeadCommit()) {
				// A HEAD commit is replaced by a descriptor on the same branch at the current
				// time, so callers get a concrete timestamp instead of the HEAD marker.
				return new CommitDescriptor(commitDescriptor.getBranchName(), DateTimeUtils.millisNow());
			}
			return commitDescriptor;
		}
	}

	/**
	 * Resolves a Git tag name to the commit it refers to by scanning all configured Git repository connectors. Unlike
	 * {@link #resolveRevisionOrCommit}, this method has no Melnevo revision index fallback — it always performs a live
	 * connector lookup.
	 *
	 * @param tagName      the Git tag name
	 * @param connectorId  optional: restrict resolution to a specific connector
	 * @param userName     the user for which the connectors are opened
	 * @param projectId    the target project
	 * @param indexLayer   the index layer for the current context
	 * @return the resolved {@link CommitDescriptor}
	 * @throws StorageException    if any configuration or index lookup fails
	 * @throws BadRequestException if no connector can resolve the tag
	 */
	public static CommitDescriptor resolveRevisionFromGitTag(String tagName, @Nullable String connectorId,
															 String userName, InternalProjectId projectId,
															 IndexLayer indexLayer) throws StorageException {
		RevisionResolver resolver = new RevisionResolver(indexLayer, projectId, userName);
		// Connectors are tried in configuration order and the first one that yields a commit wins.
		// An empty or null connectorId means all connectors take part; otherwise only the one with
		// the equal identifier does.
		return IStreamWithException.wrap(resolver.getProjectConfiguration().getConnectors().stream())
				.withException(StorageException.class)
				.filter(connector -> StringUtils.isEmpty(connectorId) || connectorId.equals(connector.getIdentifier()))
				.flatMapStream(connector -> resolver.resolveTagFromConnector(connector, tagName).stream())
				.findFirst()
				.orElseThrow(() -> new BadRequestException(
						"Git tag '" + tagName + "' could not be resolved to a commit in any configured Git repository connector."));
	}

	/** Loads the connector config entry and delegates tag resolution to the appropriate Git-based resolver. */
	private Optional<CommitDescriptor> resolveTagFromConnector(
			ConnectorConfiguration connector, String tagName) throws StorageException {
		// The result may be null when loading fails. The instanceof check below then fails, so
		// such a connector yields empty instead of throwing.
		ConnectorDescriptorBase descriptor = resolveDescriptorFromConnector(userName, connector);
		// Only plain Git connector descriptors can resolve tags here; any other descriptor type
		// yields empty.
		if (descriptor instanceof GitRepositoryConnectorDescriptor gitDescriptor) {
			Optional<GitRevisionResolver> resolver =
					RevisionResolverFactory.getGitBasedRevisionResolver(gitDescriptor, projectId, indexLayer);
			if (resolver.isEmpty()) {
				return Optional.empty();
			}
			return resolver.get().resolveTagToCommitDescriptor(tagName);
		}
		return Optional.empty();
	}

	/**
	 * Returns null when the connector configuration cannot be loaded, so the caller can go on with
	 * the remaining connectors.
	 */
	private @Nullable ConnectorDescriptorBase resolveDescriptorFromConnector(
			@Nullable String userName, ConnectorConfiguration connector)
			throws StorageException {
		try {
			return ConnectorUtils.loadConnector(connector, new ConfigurationInitializationContext(userName, indexLayer,
							indexLayer.openGlobalIndex(ExternalAccountIndex.class),
							ConfigurationInitializationContext.EInitializationReason.OTHER),
					projectId);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Failed to load connector '{}' during git tag resolution.", connector.getIdentifier());
			// log instead of rethrowing, so that one failing connector does not block the others
			return null;
		}
	}

	/**
	 * Resolve a revision to a commit from either Melnevo or a repository connector.
	 *
	 * <p>
	 * On success returns a {@link CommitDescriptor} together with the {@link RevisionAndRepository} which identifies the
	 * matching revision/commit in the {@link RepositoryRevisionIndex}. Returns {@link Optional#empty()} if the revision
	 * itself cannot be found or resolved in any repository.
	 * <p>
	 * If the revision is resolved from a repository connector, the found commit is persisted in
	 * {@link RepositoryRevisionIndex}.
	 *
	 * @param revision     the revision to resolve
	 * @param connectorId  optional: filter by a connector, may be null or empty
	 * @param userName     the name of the user for which to resolve the revision (used when loading the connectors)
	 * @param projectId    the project to resolve the revision in
	 * @param indexLayer   the index layer in the current context
	 * @return On success returns a {@link  Pair} containing the resolved revision as {@link CommitDescriptor} together
	 * with the matching repository id.
	 * @throws StorageException if there is an error accessing the persistence store
	 */
	public static Optional<Pair<CommitDescriptor, RevisionAndRepository>> resolveRevisionAndRepository(
			String revision,
			@Nullable String connectorId,
			@Nullable String userName,
			InternalProjectId projectId,
			IndexLayer indexLayer
	) throws StorageException {
		// The instance method returns null when neither the index nor any connector knows the
		// revision; this wraps that null into an empty Optional.
		return Optional.ofNullable(new RevisionResolver(indexLayer, projectId, userName).resolveRevisionToCommit(
				revision, connectorId));
	}

	/**
	 * Check if the revision can be resolved without needing to access a repository connector.
	 *
	 * @param revision     the revision to check
	 * @param connectorId  the VCS connector id
	 * @param projectId    the project to check
	 * @throws StorageException if there is an error accessing the persistence store
	 */
	public static boolean canResolveFromIndex(
			String revision,
			@Nullable String connectorId,
			InternalProjectId projectId,
			IndexLayer indexLayer
	) throws StorageException {
		// No user name is passed because this path reads only the repository revision index and
		// never opens a connector.
		return new RevisionResolver(indexLayer, projectId, null)
				.resolveRevisionWithRepositoryRevisionIndex(revision, connectorId) != null;
	}

	private static NotFoundException createNotFoundException(@Nullable String revision, @Nullable String connectorId) {
		String message;
		if (StringUtils.isEmpty(connectorId)) {
			message = "Revision " + revision
					+ " not found in either Melnevo or any of the available VCS repositories.";
		} else {
			message = "Revision " + revision + " not found in either Melnevo or VCS connector ID '" + connectorId
					+ "'";
		}
		return new NotFoundException(message);
	}

	/**
	 * Resolve a revision from either Melnevo or a VCS repository.
	 *
	 * @param revision     the revision to resolve
	 * @param connectorId  optional: filter by a connector
	 * @return The resolved revision as {@link CommitDescriptor} or empty if no matching commit found.
	 * @throws StorageException if there is an error accessing the persistence store
	 */
	public Optional<CommitDescriptor> resolveRevision(String revision, @Nullable String connectorId) throws StorageException {
		Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit = resolveRevisionToCommit(revision, connectorId);
		if (resolvedCommit == null) {
			return Optional.empty();
		}
		return Optional.of(resolvedCommit.getFirst());
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionToCommit(
			String revision,
			@Nullable String connectorId
	) throws StorageException {
		// The index is consulted first, so a revision resolved once is not looked up again in the
		// live repositories.
		Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit =
				resolveRevisionWithRepositoryRevisionIndex(revision, connectorId);
		if (resolvedCommit != null) {
			return resolvedCommit;
		}
		// Only reached when the index has no unique match, including when the revision is
		// ambiguous across repositories and no connector was given.
		return resolveRevisionFromRepository(revision, connectorId);
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionWithRepositoryRevisionIndex(
			String revision,
			@Nullable String connectorId
	) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> possibleRevisions =
				indexLayer.openProjectIndex(projectId, RepositoryRevisionIndex.class, null).getKnownRepositoryCommits(
						revision);
		int numberOfPossibleCommits = possibleRevisions.size();

		// Zero matches, one match, and several matches are handled differently; only the last case
		// needs the connector ID.
		if (numberOfPossibleCommits == 0) {
			LOGGER.warn("Revision {} not found in repository revision index.", revision);
			return null;
		}

		// With exactly one match, a given connectorId is not compared, so a match from a different
		// connector is still returned.
		if (numberOfPossibleCommits == 1) {
			// Only one possible commit to resolve from, it is not relevant whether a connectorId is given or not
			return possibleRevisions.toList().getFirst();
		}

		// The given revision is found in multiple repositories
		if (connectorId == null) {
			LOGGER.warn("Commits present in multiple repositories but no connector ID specified for revision '{}': {}",
					revision,
					possibleRevisions);
			// targeted connector is not set but multiple repositories with the same revision are found
			return null;
		}

		// filter for targeted repository identified by connector ID
		for (var possibleRevision : possibleRevisions) {
			// Returns the first entry whose repository identifier equals the connector ID; the
			// order of the list decides if several match.
			if (possibleRevision.getSecond().repositoryIdentifier().equals(connectorId)) {
				return possibleRevision;
			}
		}

		// revision not found in specified repository
		LOGGER.warn("Revision {} not found for connector {}", revision, connectorId);
		return null;
	}

	private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionFromRepository(
			String revision,
			@Nullable String connectorId
	) throws StorageException {
		// Here an empty connectorId is treated like null, unlike the multiple-match check in the
		// index lookup.
		if (StringUtils.isEmpty(connectorId)) {
			LOGGER.info("Revision {} not found in Melnevo. Resolving revision from all available VCS repositories.",
					revision);
		} else {
			LOGGER.info(
					"Revision {} not found in Melnevo. Resolving revision from VCS repository identified in Melnevo as {}",
					revision,
					connectorId);
		}

		ProjectConfiguration projectConfiguration = getProjectConfiguration();

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String connectorIdentifier = connector.getIdentifier();
			// Skips every connector but the requested one when a connectorId is set; with none
			// set, all connectors are tried in configuration order.
			if (!StringUtils.isEmpty(connectorId) && !connectorId.equals(connectorIdentifier)) {
				// connectorId was specified, but this is not the one we were looking for
				continue;
			}

			CommitDescriptor resolvedCommit = resolveRevisionFromConnector(revision, connector);
			if (resolvedCommit != null) {
				// The commit is stored under the revision and connector identifier, so a later
				// call finds it through the index lookup.
				saveResolvedCommitToIndex(revision, connectorIdentifier, resolvedCommit);
				LOGGER.info("Revision {} successfully resolved to {}", revision, resolvedCommit.toServiceCallFormat());
				return new Pair<>(resolvedCommit, new RevisionAndRepository(revision, connector.getIdentifier()));
			}
		}
		return null;
	}

	private @Nullable CommitDescriptor resolveRevisionFromConnector(
			String revision,
			ConnectorConfiguration connectorConfiguration
	) throws StorageException {
		// Null when loading fails; the instanceof check then fails and the connector is skipped.
		ConnectorDescriptorBase connectorDescriptor = loadConnector(projectId, connectorConfiguration);
		// Non-repository connectors cannot resolve revisions and yield null.
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase repositoryConnectorDescriptor) {
			return tryResolveCommit(revision, repositoryConnectorDescriptor);
		}
		return null;
	}

	private @Nullable ConnectorDescriptorBase loadConnector(InternalProjectId project,
														   ConnectorConfiguration connector) throws StorageException {
		try {
			return ConnectorUtils.loadConnector(connector,
					new ConfigurationInitializationContext(userName, indexLayer,
							indexLayer.openGlobalIndex(ExternalAccountIndex.class),
							ConfigurationInitializationContext.EInitializationReason.OTHER),
					project);
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Failed to load connector {} during external upload.", connector.getIdentifier());
			// log instead of rethrowing, so that one failing connector does not block the others
			return null;
		}
	}

	private @Nullable CommitDescriptor tryResolveCommit(
			String revision,
			RepositoryConnectorDescriptorBase connectorDescriptor) throws StorageException {
		Optional<IRevisionResolver> revisionResolver = RevisionResolverFactory.getRevisionResolver(connectorDescriptor,
				projectId,
				indexLayer);
		// An empty resolver means the connector type is not supported; this is treated as "not
		// found" so the next connector is tried.
		if (revisionResolver.isEmpty()) {
			return null;
		}
		return revisionResolver.get().resolveToCommitDescriptor(revision).orElse(null);
	}

	private void saveResolvedCommitToIndex(
			String revision,
			String connectorIdentifier,
			CommitDescriptor commitDescriptor) throws StorageException {
		indexLayer.openProjectIndex(projectId, RepositoryRevisionIndex.class, null).setKnownRepositoryCommit(
				new RevisionAndRepository(revision, connectorIdentifier), commitDescriptor);
	}

	private ProjectConfiguration getProjectConfiguration() throws StorageException {
		// Fails with a NullPointerException naming the project if no configuration exists, instead
		// of returning null.
		return Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer),
				"Project configuration not found in project ID '%s'".formatted(projectId));
	}

}
