package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.utils.ExternalUploadUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Stores information about received ad-hoc data on the storage. */
@NullMarked
public class ExternalAnalysisImportSessionManager {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final ProjectStorageSystem projectStorage;
	private final InternalProjectId projectId;
	private final PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload;
	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final ExternalAnalysisImportSessionModifier sessionModifier;
	private final ListMap<CommitDescriptor, RevisionAndRepository> knownRevisionsByCommitDescriptor;
	private final boolean isMigrating;

	private ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId,
			boolean isMigrating, PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload) throws StorageException {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.isMigrating = isMigrating;
		this.shouldRejectUpload = shouldRejectUpload;
		projectStorage = indexLayer.openProjectStorageSystem(projectId);

		sessionIndex = (ExternalAnalysisImportSessionIndex) projectStorage
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		sessionModifier = new ExternalAnalysisImportSessionModifier(sessionIndex);

		RepositoryRevisionIndex repositoryRevisionIndex = (RepositoryRevisionIndex) projectStorage
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		// All known revisions are read once here. The cache goes stale for the lifetime of this
		// instance.
		this.knownRevisionsByCommitDescriptor = readKnownRevisionsByCommitDescriptor(repositoryRevisionIndex);
	}

	public ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId, PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload) throws StorageException {
		this(indexLayer, projectId, false, shouldRejectUpload);
	}

	public ExternalAnalysisImportSessionManager(IndexLayer indexLayer, InternalProjectId projectId) throws StorageException {
		// Nothing is ever rejected by this constructor.
		this(indexLayer, projectId, commit -> false);
	}

	/**
	 * Sessions created by this manager are flagged as migrated and are never rejected.
	 */
	public static ExternalAnalysisImportSessionManager createMigrationSessionManager(IndexLayer indexLayer,
																					 InternalProjectId projectId) throws StorageException {
		return new ExternalAnalysisImportSessionManager(indexLayer, projectId, true, descriptor -> false);
	}

	/** Commits the session. */
	public void commitSession(String sessionId) throws StorageException {
		// Commits lock on the index class, so they are serialized across every manager instance in
		// the process, not only this project's.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
					.orElseThrow(() -> new StorageException(
							"Attempted to commit session '{}' but no session with this ID was found."));
			session.setCommitted();

			sessionIndex.storeSessionInfo(session);
		}
	}

	/**
	 * Creates a new {@link ExternalAnalysisSessionInfo} and stores it.
	 *
	 * @param parameters used to generate a session id and the session itself.
	 * @return the new session
	 */
	public ExternalAnalysisSessionInfo createSession(SessionCreationParameters parameters)
			throws BadRequestException, StorageException, UploadRejectedException {
		EntryMessage entryMessage = LOGGER.traceEntry("createSession({})", parameters);

		boolean targetsExternalStorage = parameters.targetStorage() != null;

		CommitDescriptor resolvedSessionCommit = resolveSessionCommit(parameters.commit(), parameters.userGivenRevision(),
				parameters.userGivenConnectorId(), parameters.username(), targetsExternalStorage);

		// The rejection check runs on the fully resolved commit, so the predicate sees the
		// adjusted branch and timestamp. No session is stored when it rejects.
		if (shouldRejectUpload.test(resolvedSessionCommit))  {
			throw LOGGER.throwing(Level.TRACE, new UploadRejectedException(resolvedSessionCommit));
		}

		// A missing branch is only logged, never rejected. It is logged at DEBUG for external
		// storage and WARN otherwise.
		checkBranchExists(resolvedSessionCommit.getBranchName(), indexLayer, projectId,
				targetsExternalStorage);

		Optional<RevisionAndRepository> resolvedRevisionAndRepository = resolveRevisionAndRepository(
				parameters.userGivenConnectorId(), parameters.userGivenRevision(),
				resolvedSessionCommit, parameters.username());

		ExternalAnalysisSessionInfo session = createAndStoreSession(parameters,
				resolvedSessionCommit,
				resolvedRevisionAndRepository
						.map(RevisionAndRepository::revision).orElse(null),
				resolvedRevisionAndRepository
						.map(RevisionAndRepository::repositoryIdentifier).orElse(null));

		return LOGGER.traceExit(entryMessage, session);
	}

	private ExternalAnalysisSessionInfo createAndStoreSession(
			SessionCreationParameters parameters, CommitDescriptor resolvedSessionCommit,
			@Nullable String revision, @Nullable String repository) throws StorageException {
		// Session creation locks on a different class than commitSession, so creating and
		// committing do not exclude each other. Building and storing run under the same lock, so
		// the uniqueness scan in getUniqueSessionCommit and the store cannot interleave with
		// another create.
		synchronized (ExternalAnalysisSessionInfo.class) {
			ExternalAnalysisSessionInfo session = buildSessionInfo(
					parameters, resolvedSessionCommit, revision, repository);
			sessionIndex.storeSessionInfo(session);
			return LOGGER.traceExit(session);
		}
	}

	private ExternalAnalysisSessionInfo buildSessionInfo(
			SessionCreationParameters parameters, CommitDescriptor commit,
			@Nullable String revision, @Nullable String repository) throws StorageException {
		// The session ID is a random UUID, so it is independent of the commit chosen for the
		// session.
		return ExternalAnalysisSessionInfo.builder().withSessionId(UUID.randomUUID().toString())
				.withUsername(parameters.username()).withMessage(parameters.uploadMessage())
				.withCommit(getUniqueSessionCommit(commit, parameters.targetStorage() != null))
				.withPartition(parameters.partition()).withUploadTimestamp(DateTimeUtils.millisNow())
				.withRevision(revision).withRepository(repository)
				.withTargetStorage(parameters.targetStorage())
				.withIsMigrated(isMigrating).build();
	}

	private CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit, boolean targetsExternalStorage)
			throws StorageException {
		LOGGER.traceEntry("Resolving unique session commit from '{}'.", commit.toString());

		if (targetsExternalStorage) {
			// External storage keeps several sessions on one commit descriptor, so the timestamp
			// is left as resolved.
			return LOGGER.traceExit("Using '{}' without uniqueness check as external storage supports multiple sessions on same commit descriptor.", commit);
		}

		// Only default storage needs a free commit slot, because the session index keys sessions
		// by commit. Each step adds to the timestamp, so two sessions on the same branch and time
		// end up on neighbouring timestamps instead of overwriting each other.
		while (sessionIndex.hasDataForCommit(commit)) {
			// timestamp is not unique, so increment it until an unused one is found
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return LOGGER.traceExit("Found unique commit '{}'.", commit);
	}

	private Optional<RevisionAndRepository> resolveRevisionAndRepository(@Nullable String userGivenRepositoryId,
																	  @Nullable String userGivenRevision, CommitDescriptor resolvedSessionCommit,
																	  String username) throws StorageException {
		// Without a user revision, the revision is looked up only from the cache built at
		// construction, so revisions indexed later are not seen by this manager.
		if (userGivenRevision == null) {
			return resolveRevision(resolvedSessionCommit);
		}

		// if the revision is given, but not the repository, the ExternalAnalysisImportSessionManager needs to perform
		// an additional check of the index to find the repository for the given revision
		if (userGivenRepositoryId == null) {
			// The cache only holds revisions recorded under the resolved commit descriptor. A
			// revision known only under another descriptor falls through to the index lookup
			// below.
			List<RevisionAndRepository> cached = knownRevisionsByCommitDescriptor
					.getCollectionOrEmpty(resolvedSessionCommit);
			for (RevisionAndRepository entry : cached) {
				if (entry.revision().equals(userGivenRevision)) {
					return Optional.of(entry);
				}
			}

			// if the revision not found in cache, it needs to be resolved from the index.
			return Optional.of(
					new RevisionAndRepository(userGivenRevision,
					resolveRepositoryWithKnownRevision(userGivenRevision, username)));
		} else {
			return Optional.of(new RevisionAndRepository(userGivenRevision, userGivenRepositoryId));
		}
	}

	private @Nullable String resolveRepositoryWithKnownRevision(String revision, String username)
			throws StorageException {
		Optional<Pair<CommitDescriptor, RevisionAndRepository>> revisionAndRepository = RevisionResolver
				.resolveRevisionAndRepository(revision, null, username, projectId,
						indexLayer);

		return revisionAndRepository.map(commitDescriptorRevisionAndRepositoryPair -> commitDescriptorRevisionAndRepositoryPair
				.getSecond().repositoryIdentifier()).orElse(null);
	}

	private Optional<RevisionAndRepository> resolveRevision(
			CommitDescriptor targetCommit) {

		List<RevisionAndRepository> matchingRevisions = knownRevisionsByCommitDescriptor
				.getCollectionOrEmpty(targetCommit);
		if (matchingRevisions.isEmpty()) {
			return LOGGER.traceExit(Optional.empty());
		}
		// More than one known revision for the descriptor is treated like none, so the session
		// gets no revision or repository and stays timestamp-based.
		if (matchingRevisions.size() > 1) {
			LOGGER.warn("Melnevo knows multiple revisions for this commit descriptor ({})." +
							" It cannot decide for any of them," +
							" so the migration will keep the upload timestamp-based." +
							" If it would choose one at random," +
							" we would risk randomly losing the data if the revision we've chosen is removed," +
							" even though the data might have been for a different revision.",
					matchingRevisions);
			return LOGGER.traceExit(Optional.empty());
		}

		return LOGGER.traceExit(Optional.of(matchingRevisions.getFirst()));
	}

	private static ListMap<CommitDescriptor, RevisionAndRepository> readKnownRevisionsByCommitDescriptor(
			RepositoryRevisionIndex repositoryRevisionIndex) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> knownRevisionsFromIndex = repositoryRevisionIndex
				.getAllKnownRepositoryRevisions();

		ListMap<CommitDescriptor, RevisionAndRepository> revisionsByCommitDescriptors = new ListMap<>();
		for (Pair<CommitDescriptor, RevisionAndRepository> revisionsFromIndex : knownRevisionsFromIndex) {
			revisionsByCommitDescriptors.add(revisionsFromIndex.getFirst(),
					revisionsFromIndex.getSecond());
		}
		return revisionsByCommitDescriptors;
	}

	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId)
			throws StorageException {
		return sessionIndex.getSessionInfo(sessionId);
	}

	public void deleteSession(String sessionId) throws StorageException {
		sessionIndex.deleteSession(sessionId);
	}

	/**
	 * Stores external analysis import infos for the corresponding session. This replaces the current import infos,
	 * don't use it to append newly uploaded import infos.
	 */
	public void storeImportInfosForSession(ExternalAnalysisSessionInfo session,
										   ExternalAnalysisImportInfos importInfos) throws StorageException {
		sessionModifier.storeImportInfosForSession(session, importInfos);
	}

	/** Stores external analysis import infos(s) for the corresponding session. */
	public void storeNewImportInfosForSession(ExternalAnalysisSessionInfo session,
											  ExternalAnalysisImportInfos additionalImportInfos)
			throws StorageException {
		sessionModifier.storeNewImportInfosForSession(session, additionalImportInfos);
	}

	/**
	 * Marks the given session as UploadStatus#SCHEDULED, that is, the import of this session will be scheduled.
	 *
	 * @return true if this session was marked
	 */
	public boolean markSessionAsScheduled(String sessionId) throws StorageException {
		return sessionModifier.markSessionAsScheduled(sessionId);
	}

	/**
	 * Resolves the given upload timestamp to the correct timestamp of the commit to which the upload will actually be
	 * attributed to in Melnevo.
	 */
	private CommitDescriptor resolveSessionCommit(
			UnresolvedCommitDescriptor commit,
			@Nullable String revision, @Nullable String connectorId, String username,
			boolean targetsExternalStorage) throws StorageException {
		LOGGER.trace("Resolving session commit from {}", commit);

		// Rounding happens before revision resolution, so the resolver sees the rounded timestamp.
		if (targetsExternalStorage) {
			// for external storage backends the timestamp is rounded to the related code commit
			commit = roundTimestampToRelatedCodeCommit(commit);
		}
		CommitDescriptor resolvedSessionCommit = RevisionResolver.resolveRevisionOrCommit(commit,
				revision, connectorId, username, projectId,
				indexLayer);

		// External storage skips the adjustment against the external result store; only default
		// storage passes through getAdjustedCommit.
		if (targetsExternalStorage) {
			LOGGER.trace("Skipping timestamp adjustment for external storage backend for {}.", commit);
			return resolvedSessionCommit;
		} else {
			LOGGER.trace("Resolving corrected commit from {}", resolvedSessionCommit.toString());
			return getAdjustedCommit(resolvedSessionCommit);
		}
	}

	private static void checkBranchExists(String branchName, IndexLayer indexLayer, InternalProjectId projectId,
                                          boolean targetsExternalStorage) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = (ProjectRepositoryChangeIndex) indexLayer
				.openProjectIndex(projectId, ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		// The default branch is checked separately, so it counts as existing even if the branch
		// list does not contain it.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName()) && !repositoryStatus.getBranchNames()
				.contains(branchName)) {
			Level logLevel = targetsExternalStorage ? Level.DEBUG : Level.WARN;
			LOGGER.log(logLevel, "Branch {} does not exist in Melnevo.", branchName);
		}
	}

	private CommitDescriptor getAdjustedCommit(CommitDescriptor proposedCommit)
			throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultBranchingLayer(), true);
	}

	private CommitLayeringBranchingLayer openExternalResultBranchingLayer()
			throws StorageException {
		// Each call opens the external result store afresh; nothing is cached between adjustments.
		return new CommitLayeringBranchingLayer(
				projectStorage.openStoreChecked("external-analysis-results",
						ExternalAnalysisResultIndex.class, projectStorage, true, null),
				new PlainCommitLayeringDataLayout());
	}

	private static UnresolvedCommitDescriptor roundTimestampToRelatedCodeCommit(UnresolvedCommitDescriptor commit) {
		return new UnresolvedCommitDescriptor(commit.getBranchName(), roundTimestampToRelatedCodeCommit(commit.getTimestamp()));
	}

	/**
	 * Rounds the timestamp down to the full second if it lies at most 500 ms after it. Otherwise the timestamp is
	 * returned unchanged.
	 */
	public static long roundTimestampToRelatedCodeCommit(long timestamp) {
		// Example: 12,345,678,400 has offset 400 and becomes 12,345,678,000; 12,345,678,700 has
		// offset 700 and is kept. An offset of exactly 500 is rounded down. A negative timestamp
		// gives a negative or zero offset, so it takes the rounding branch and is adjusted toward
		// zero.
		long timestampOffset = timestamp % 1000;
		if (timestampOffset == 0) {
			return timestamp;
		} else if (timestampOffset > 500) {
			return timestamp;
		} else {
			return timestamp - timestampOffset;
		}
	}

	/**
	 * @param targetStorage    the external storage backend to use instead of Melnevo's default. If null, Melnevo's
	 *                         default storage backend is used.
	 * @param partition        relevant for building the
	 *                         {@link com.melnevo.index.external.input.ExternalAnalysisResultIdentifier}.
	 * @param uploadMessage    the message associated with the upload for transparency in the UI
	 * @param userGivenConnectorId  specified by the user to which connector the revision belongs, but we don't know yet if the revision
	 *                         is in fact belonging to this connector.
	 * @param userGivenRevision specified by the user for which revision the import info is stored, but we don't know yet if
	 *                         the revision is in fact owned by the connector. If the repository is also unknown, it still needs
	 *                         to be resolved from the index.
	 * @param username         the username to use for resolving owner of the revision.
	 * @param commit           the commit to which the revision should be attributed if a revision is given. Serves as a fall-back for branch information. If
	 *                         the revision is not given, it is used as the commit for the session.
	 */
	public record SessionCreationParameters (
			@Nullable ExternalStorageBackend targetStorage,
			String partition,
			String uploadMessage,
			@Nullable String userGivenConnectorId,
			String username,
			UnresolvedCommitDescriptor commit,
			@Nullable String userGivenRevision) {
	}
}
