package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageRevisionUtils;
import com.melnevo.index.utils.ExternalUploadUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Use this class to create new Upload Sessions from import sources.
 */
@NullMarked
public class ExternalAnalysisImportSessionManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Branch name template for session commits of revisions that could not be resolved. */
	private static final String UNRESOLVED_REVISION_BRANCH_TEMPLATE = "##unresolved-revision-%s##";

	private final IndexLayer indexLayer;
	private final ProjectStorageSystem projectStorage;
	private final InternalProjectId projectId;

	/**
	 * Whether this manager creates sessions for a migration. Migrated sessions keep the
	 * commit descriptor of their source session.
	 */
	private final boolean isMigrating;

	/**
	 * Determines whether an upload should be rejected before it enters the import
	 * pipeline.
	 */
	private final PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload;

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final ExternalAnalysisImportSessionModifier sessionModifier;

	/** All revisions known by Melnevo grouped by their {@link CommitDescriptor}. */
	private final ListMap<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownRevisionsByCommitDescriptor;

	private ExternalAnalysisImportSessionManager(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			boolean isMigrating,
			PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload
	) throws StorageException {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.isMigrating = isMigrating;
		this.shouldRejectUpload = shouldRejectUpload;
		this.projectStorage = indexLayer.openProjectStorageSystem(projectId);

		this.sessionIndex = projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		this.sessionModifier = new ExternalAnalysisImportSessionModifier(sessionIndex);

		RepositoryRevisionIndex repositoryRevisionIndex = projectStorage.openProjectIndex(RepositoryRevisionIndex.class, null);
		// The known revisions are read once, at construction. Revisions indexed later are not seen
		// by this manager instance.
		this.knownRevisionsByCommitDescriptor = readKnownRevisionsByCommitDescriptor(repositoryRevisionIndex);
	}

	public ExternalAnalysisImportSessionManager(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload
	) throws StorageException {
		this(indexLayer, projectId, false, shouldRejectUpload);
	}

	public ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId) throws StorageException {
		this(indexLayer, projectId, descriptor -> false);
	}

	/** Creates a session manager for the migration mode. */
	public static ExternalAnalysisImportSessionManager createMigrationSessionManager(IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return new ExternalAnalysisImportSessionManager(
				indexLayer,
				projectId,
				true,
				descriptor -> false
		);
	}

	/**
	 * Commits the given session.
	 * <p>
	 * SYNCHRONIZED to avoid data races.
	 */
	public void commitSession(String sessionId) throws StorageException {
		// The lookup, the state change and the store run under one class-wide lock, so concurrent
		// commits of the same session cannot interleave between read and write. The lock is static
		// and spans every manager instance and project.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ExternalAnalysisSessionInfo session = sessionIndex
					.getSessionInfo(sessionId)
					.orElseThrow(() -> new StorageException(
							"Attempted to commit session '%s' but no session with this ID was found."
									.formatted(sessionId)
					));
			session.setCommitted();
			sessionIndex.storeSessionInfo(session);
		}
	}

	/**
	 * Creates a new session and stores it to the index.
	 *
	 * @return the newly created session
	 * @throws BadRequestException     if the commit/timestamp parameters are somehow
	 *                                 invalid
	 * @throws StorageException        in case of problems accessing the file system
	 * @throws UploadRejectedException if the upload is rejected for the resolved commit
	 */
	public ExternalAnalysisSessionInfo createSession(SessionCreationParameters parameters)
			throws BadRequestException, StorageException, UploadRejectedException {
		EntryMessage entryMessage = LOGGER.traceEntry("createSession({})", parameters);

		// This branch bypasses commit resolution, the reject predicate and the branch check
		// entirely. The session is stored with a placeholder commit, or with the source commit
		// when migrating, and the revision and connector are kept as the user gave them.
		if (shouldSkipCommitResolution(parameters)) {
			return LOGGER.traceExit(entryMessage, createSessionWithUnresolvedRevision(parameters));
		}

		boolean targetsExternalStorage = parameters.targetStorage() != null;

		CommitDescriptor resolvedSessionCommit = resolveSessionCommit(
				parameters.commit(),
				parameters.userGivenRevision(),
				parameters.userGivenGitTag(),
				parameters.userGivenConnectorId(),
				parameters.username(),
				targetsExternalStorage
		);

		// The reject check runs on the resolved commit, so it sees the branch and timestamp
		// actually used, not the raw request values.
		if (shouldRejectUpload.test(resolvedSessionCommit)) {
			throw LOGGER.throwing(Level.TRACE, new UploadRejectedException(resolvedSessionCommit));
		}

		// A missing branch is only logged, at DEBUG for external storage and WARN otherwise. The
		// session is still created.
		checkBranchExists(
				resolvedSessionCommit.getBranchName(),
				indexLayer,
				projectId,
				targetsExternalStorage
		);

		Optional<RepositoryRevisionIndex.RevisionAndRepository> resolvedRevisionAndRepository = resolveRevisionAndRepository(
				parameters.userGivenConnectorId(),
				parameters.userGivenRevision(),
				resolvedSessionCommit,
				parameters.username()
		);

		ExternalAnalysisSessionInfo session = createAndStoreSession(
				parameters,
				resolvedSessionCommit,
				resolvedRevisionAndRepository
						.map(RepositoryRevisionIndex.RevisionAndRepository::revision)
						.orElse(null),
				resolvedRevisionAndRepository
						.map(RepositoryRevisionIndex.RevisionAndRepository::repositoryIdentifier)
						.orElse(null)
		);
		return LOGGER.traceExit(entryMessage, session);
	}

	private ExternalAnalysisSessionInfo createSessionWithUnresolvedRevision(SessionCreationParameters parameters)
			throws StorageException {
		CommitDescriptor sessionCommit = getMigrationSessionCommitOrPlaceholder(parameters);
		return createAndStoreSession(
				parameters,
				sessionCommit,
				parameters.userGivenRevision(),
				parameters.userGivenConnectorId()
		);
	}

	private CommitDescriptor getMigrationSessionCommitOrPlaceholder(SessionCreationParameters parameters) {
		if (isMigrating) {
			// In migration mode the source session's commit is reused with its branch and
			// timestamp as they are. The branch name must therefore be non-null, or requireNonNull
			// throws a NullPointerException.
			UnresolvedCommitDescriptor sourceCommit = parameters.commit();
			return new CommitDescriptor(
					Objects.requireNonNull(
							sourceCommit.getBranchName(),
							"A migrated session always carries a resolved commit with a branch name."
					),
					sourceCommit.getTimestamp()
			);
		}
		// Outside migration, shouldSkipCommitResolution has already ensured the revision is
		// non-empty. The placeholder branch embeds the revision and uses the current time as its
		// timestamp.
		return createPlaceholderCommitForUnresolvedRevision(Objects.requireNonNull(parameters.userGivenRevision()));
	}

	/**
	 * Creates and persists a migration copy of the given session and copies all its
	 * import infos to it.
	 */
	public ExternalAnalysisSessionInfo copySessionForMigration(
			ExternalAnalysisSessionInfo sourceSession,
			IExternalStorageConfiguration targetStorage
	) throws StorageException {
		try {
			SessionCreationParameters parameters = new SessionCreationParameters(
					targetStorage,
					sourceSession.getPartition(),
					sourceSession.getMessage(),
					sourceSession.getRepository().orElse(null),
					sourceSession.getUsername(),
					sourceSession.getCommit().toUnresolvedCommitDescriptor(),
					sourceSession.getRevision().orElse(null),
					null
			);

			// A migration manager never rejects uploads, and createSession already stores the
			// session. The second store rewrites it before the import infos are copied.
			ExternalAnalysisSessionInfo migrationSession = createSession(parameters);
			sessionIndex.storeSessionInfo(migrationSession);
			sessionIndex.copyImportInfos(sourceSession, migrationSession);
			return migrationSession;
		} catch (UploadRejectedException e) {
			// should never occur, as the migration session manager does not reject uploads
			throw new StorageException(e);
		}
	}

	private static String createNewSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Builds a new session for the given commit and stores it in the session index.
	 */
	private ExternalAnalysisSessionInfo createAndStoreSession(
			SessionCreationParameters parameters,
			CommitDescriptor resolvedSessionCommit,
			@Nullable String revision,
			@Nullable String repository
	) throws StorageException {
		// This locks on the session class, not on the index class that commitSession uses. Two
		// session creations are serialized against each other, including the uniqueness search in
		// getUniqueSessionCommit and the following store, but not against commits of sessions.
		synchronized (ExternalAnalysisSessionInfo.class) {
			ExternalAnalysisSessionInfo session = buildSessionInfo(parameters, resolvedSessionCommit, revision, repository);
			sessionIndex.storeSessionInfo(session);
			return LOGGER.traceExit(session);
		}
	}

	private ExternalAnalysisSessionInfo buildSessionInfo(
			SessionCreationParameters parameters,
			CommitDescriptor adjustedCommit,
			@Nullable String revision,
			@Nullable String repository
	) throws StorageException {
		return ExternalAnalysisSessionInfo.builder()
				.withSessionId(createNewSessionId())
				.withUsername(parameters.username())
				.withMessage(parameters.uploadMessage())
				.withCommit(getUniqueSessionCommit(adjustedCommit, parameters.targetStorage() != null))
				.withPartition(parameters.partition())
				.withUploadTimestamp(DateTimeUtils.millisNow())
				.withRevision(revision)
				.withRepository(repository)
				.withTargetStorage(parameters.targetStorage())
				.withIsMigrated(isMigrating)
				.build();
	}

	/**
	 * Adjusts the given commit descriptor (uses the session index)
	 * until it points at a commit for which there is no data yet.
	 */
	private CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit, boolean targetsExternalStorage)
			throws StorageException {
		LOGGER.traceEntry("Resolving unique session commit from '{}'.", commit.toString());
		if (targetsExternalStorage) {
			// external storage backends support multiple sessions on the same commit descriptor,
			// so we don't need to search for a unique commit
			return LOGGER.traceExit(
					"Using '{}' without uniqueness check as external storage supports multiple sessions on same commit descriptor.",
					commit
			);
		}

		// The timestamp is bumped step by step until the session index reports no data for the
		// descriptor. Two non-external uploads to the same branch and time therefore never share a
		// commit descriptor. The loop ends only once a free timestamp is found.
		while (sessionIndex.hasDataForCommit(commit)) {
			commit = commit.cloneWithIncrementedTimestamp();
		}

		return LOGGER.traceExit("Found unique commit '{}'.", commit);
	}

	/**
	 * Resolves or derives the repository for a session.
	 *
	 * @param userGivenRepositoryId the repository explicitly given by the user, if any.
	 * @param userGivenRevision     the revision explicitly given by the user, if any.
	 * @param resolvedSessionCommit the resolved commit of the session.
	 */
	private Optional<RepositoryRevisionIndex.RevisionAndRepository> resolveRevisionAndRepository(
			@Nullable String userGivenRepositoryId,
			@Nullable String userGivenRevision,
			CommitDescriptor resolvedSessionCommit,
			String username
	) throws StorageException {
		// When no revision is given, the revision and repository come only from the cache of known
		// revisions, and only if the commit maps to exactly one of them.
		if (userGivenRevision == null) {
			// try to resolve the revision+repository based on the resolved commit descriptor
			return resolveRevision(resolvedSessionCommit);
		} else if (userGivenRepositoryId == null) {
			// try to match existing revision+repository by known revisions
			List<RepositoryRevisionIndex.RevisionAndRepository> cached = knownRevisionsByCommitDescriptor.getCollectionOrEmpty(
					resolvedSessionCommit);
			// A known revision on the same commit descriptor is preferred, so its cached
			// repository is used without a resolver lookup.
			for (RepositoryRevisionIndex.RevisionAndRepository entry : cached) {
				if (entry.revision().equals(userGivenRevision)) {
					return Optional.of(entry);
				}
			}

			// if we cannot, look up the repository of the revision
			return Optional.of(new RepositoryRevisionIndex.RevisionAndRepository(
					userGivenRevision,
					resolveRepositoryWithKnownRevision(userGivenRevision, username)
			));
		} else {
			// the user has given both the revision and the repository, so we can use them directly
			return Optional.of(new RepositoryRevisionIndex.RevisionAndRepository(userGivenRevision, userGivenRepositoryId));
		}
	}

	/**
	 * Resolves the repository for a revision, or returns null if the revision is unknown.
	 */
	private @Nullable String resolveRepositoryWithKnownRevision(String revision, String username)
			throws StorageException {
		Optional<Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository>> revisionAndRepository = RevisionResolver.resolveRevisionAndRepository(
				revision,
				null,
				username,
				projectId,
				indexLayer
		);
		return revisionAndRepository.map(p -> p.getSecond().repositoryIdentifier()).orElse(null);
	}

	/**
	 * Resolves the revision and repository for the given commit descriptor, but only if
	 * there is a unique result.
	 */
	private Optional<RepositoryRevisionIndex.RevisionAndRepository> resolveRevision(CommitDescriptor targetCommit) {
		List<RepositoryRevisionIndex.RevisionAndRepository> matchingRevisions = knownRevisionsByCommitDescriptor.getCollectionOrEmpty(
				targetCommit);
		if (matchingRevisions.isEmpty()) {
			return LOGGER.traceExit(Optional.empty());
		}
		// When several revisions share the descriptor, none is chosen and the result is empty, so
		// the session keeps no revision.
		if (matchingRevisions.size() > 1) {
			LOGGER.warn(
					"Melnevo knows multiple revisions for this commit descriptor ({}). It cannot decide for any of them, so the migration will keep the upload timestamp-based. If it would choose one at random, we would risk randomly losing the data if the revision we've chosen is removed, even though the data might have been for a different revision.",
					matchingRevisions
			);
			return LOGGER.traceExit(Optional.empty());
		}

		return LOGGER.traceExit(Optional.of(matchingRevisions.getFirst()));
	}

	private static ListMap<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> readKnownRevisionsByCommitDescriptor(
			RepositoryRevisionIndex repositoryRevisionIndex
	) throws StorageException {
		PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownRevisionsFromIndex = repositoryRevisionIndex.getAllKnownRepositoryRevisions();
		ListMap<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> revisionsByCommitDescriptors = new ListMap<>();
		for (var revisionsFromIndex : knownRevisionsFromIndex) {
			revisionsByCommitDescriptors.add(revisionsFromIndex.getFirst(), revisionsFromIndex.getSecond());
		}
		return revisionsByCommitDescriptors;
	}

	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return sessionIndex.getSessionInfo(sessionId);
	}

	public void deleteSession(String sessionId) throws StorageException {
		sessionIndex.deleteSession(sessionId);
	}

	public void storeImportInfosForSession(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos importInfos
	) throws StorageException {
		sessionModifier.storeImportInfosForSession(session, importInfos);
	}

	public void storeNewImportInfosForSession(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos additionalImportInfos
	) throws StorageException {
		sessionModifier.storeNewImportInfosForSession(session, additionalImportInfos);
	}

	public boolean markSessionAsScheduled(String sessionId) throws StorageException {
		return sessionModifier.markSessionAsScheduled(sessionId);
	}

	/**
	 * Resolves the correct {@link CommitDescriptor} to import data for. See {@link
	 * RevisionResolver#resolveRevisionOrCommit}
	 *
	 * @param commit   the commit given for the upload; its timestamp is rounded for
	 *                 external storage backends.
	 * @param revision the revision given for the upload (alternative to the
	 *                 <tt>gitTag</tt>).
	 * @param gitTag   is used to select the commit descriptor, is exclusive with definition of the commit.
	 * @throws StorageException        in case of problems while accessing the file system
	 * @throws BadRequestException     if <tt>gitTag</tt> is combined with a revision or timestamp
	 */
	private CommitDescriptor resolveSessionCommit(
			UnresolvedCommitDescriptor commit,
			@Nullable String revision,
			@Nullable String gitTag,
			@Nullable String connectorId,
			String username,
			boolean targetsExternalStorage
	) throws StorageException {
		LOGGER.trace("Resolving session commit from {}", commit);
		// A git tag is exclusive with both a revision and any commit other than the default at
		// head. Mixing them is rejected before anything is resolved.
		if (gitTag != null && (revision != null || !commit.isDefaultAtHead())) {
			throw new BadRequestException(
					"The 'git-tag' parameter cannot be combined with 'revision' or 'timestamp'. Provide exactly one way to identify the commit.");
		}

		CommitDescriptor resolvedSessionCommit;

		if (gitTag != null) {
			resolvedSessionCommit = RevisionResolver.resolveRevisionFromGitTag(gitTag, connectorId, username, projectId, indexLayer);
		} else {
			// Rounding is applied before resolution and only for external storage. For such
			// storage the resolved commit is then returned without the upload-index adjustment
			// below.
			if (targetsExternalStorage) {
				commit = roundTimestampToRelatedCodeCommit(commit);
			}

			resolvedSessionCommit = RevisionResolver.resolveRevisionOrCommit(
					commit,
					revision,
					connectorId,
					username,
					projectId,
					indexLayer
			);
		}

		if (targetsExternalStorage) {
			LOGGER.trace("Skipping timestamp adjustment for external storage backend for {}.", commit);
			return resolvedSessionCommit;
		}

		LOGGER.trace("Resolving corrected commit from {}", resolvedSessionCommit.toString());

		return getAdjustedCommit(resolvedSessionCommit);
	}

	private boolean shouldSkipCommitResolution(SessionCreationParameters parameters)
			throws BadRequestException, StorageException {
		// All four conditions must hold, and they are checked in order, so the feature toggle and
		// the revision checks are reached only for external-storage uploads with a non-empty
		// revision.
		return parameters.targetStorage() != null
			   && !StringUtils.isEmpty(parameters.userGivenRevision())
			   && EFeatureToggle.SKIP_COMMIT_RESOLUTION_FOR_EXTERNAL_STORAGE_UPLOADS.isEnabled()
			   && checkRevisionAndShouldSkipCommitResolution(parameters);
	}

	private boolean checkRevisionAndShouldSkipCommitResolution(SessionCreationParameters parameters)
			throws BadRequestException, StorageException {
		String revision = Objects.requireNonNull(parameters.userGivenRevision());
		// A revision that is not collision safe never skips resolution; it falls back to the
		// normal path instead of being rejected. Only a collision-safe revision that is not path
		// safe leads to a BadRequestException.
		if (!ExternalStorageRevisionUtils.isCollisionSafeRevision(revision)) {
			return false;
		}
		if (!ExternalStorageRevisionUtils.isUploadPathSafeRevision(revision)) {
			throw new BadRequestException(
					"Revision '%s' cannot be used for an upload to an external storage backend. Revisions may only contain letters, digits, dots, underscores and dashes (at most 128 characters), as they are embedded in the storage path of the uploaded data."
							.formatted(revision));
		}
		// Resolution is skipped only when the revision cannot be resolved from the index. A
		// revision the index knows always goes through normal resolution.
		return !RevisionResolver.canResolveFromIndex(revision, parameters.userGivenConnectorId(), projectId, indexLayer);
	}

	private static CommitDescriptor createPlaceholderCommitForUnresolvedRevision(String revision) {
		return new CommitDescriptor(UNRESOLVED_REVISION_BRANCH_TEMPLATE.formatted(revision), DateTimeUtils.millisNow());
	}

	/**
	 * Checks whether the branch corresponding to the session's commit exists in Melnevo.
	 * Logs a message if the branch cannot be found.
	 */
	private static void checkBranchExists(
			String branchName,
			IndexLayer indexLayer,
			InternalProjectId projectId,
			boolean targetsExternalStorage
	) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = indexLayer.openProjectIndex(
				projectId,
				ProjectRepositoryChangeIndex.class,
				null
		);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		if (!branchName.equals(repositoryStatus.getDefaultBranchName())
			&& !repositoryStatus.getBranchNames().contains(branchName)) {
			// This does not prevent the import.
			Level logLevel = targetsExternalStorage ? Level.DEBUG : Level.WARN;
			LOGGER.log(logLevel, "Branch {} does not exist in Melnevo.", branchName);
		}
	}

	/**
	 * Adjusts the given proposed commit descriptor using the {@link ExternalAnalysisUploadIndex}.
	 */
	private CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit) throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(
				proposedCommit,
				projectStorage.openProjectIndex(ExternalAnalysisUploadIndex.class, null),
				true
		);
	}

	private static UnresolvedCommitDescriptor roundTimestampToRelatedCodeCommit(UnresolvedCommitDescriptor commit) {
		return new UnresolvedCommitDescriptor(
				commit.getBranchName(),
				roundTimestampToRelatedCodeCommit(commit.getTimestamp())
		);
	}

	/**
	 * Rounds the given timestamp (in milliseconds) down to the whole second if its
	 * millisecond part is at most 500; otherwise the timestamp is returned unchanged.
	 * This assumes that the timestamp correlates to a code commit via its
	 * timestamp rounded to the second.
	 */
	public static long roundTimestampToRelatedCodeCommit(long timestamp) {
		// Only the millisecond part of the timestamp matters: 12345678 ms gives an offset of 678,
		// which is above 500, so the value is returned unchanged. 12345400 ms gives an offset of
		// 400 and is rounded down to 12345000. For negative timestamps the Java remainder is
		// negative, so the offset is never above 500 and the value is always moved up towards the
		// next whole second.
		long timestampOffset = timestamp % 1000;
		if (timestampOffset == 0) {
			return timestamp;
		}
		// The cut-off is inclusive: an offset of exactly 500 is still rounded down. Values above
		// it are never rounded up to the next second.
		if (timestampOffset > 500) {
			return timestamp;
		} else {
			// Rounding down
			return timestamp - timestampOffset;
		}
	}

	/**
	 * Data required to create a new {@link ExternalAnalysisSessionInfo} for later processing.
	 */
	public record SessionCreationParameters(
			@Nullable IExternalStorageConfiguration targetStorage,
			String partition,
			String uploadMessage,
			@Nullable String userGivenConnectorId,
			String username,
			UnresolvedCommitDescriptor commit,
			@Nullable String userGivenRevision,
			@Nullable String userGivenGitTag
	) {
	}
}
