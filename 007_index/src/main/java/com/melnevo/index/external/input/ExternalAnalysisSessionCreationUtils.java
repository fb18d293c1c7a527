package com.melnevo.index.external.input;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.testimpact.CommitAndRevision;
import com.melnevo.index.utils.ExternalUploadUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Utils for creating an external upload session for a given project id.
 */
public class ExternalAnalysisSessionCreationUtils {

	/**
	 * To synchronize session creations
	 */
	private static final String PROJECT_SESSION_LOCK_NAME_PREFIX = "session-lock-for-project-";

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Upload parameters.
	 */
	public record SessionParameters(String partition, CommitAndRevision commitAndRevision, String uploadMessage,
									boolean moveToLastCommit,
									String repositoryId) {
	}

	/**
	 * @return the upload commit based on a resolved {@link CommitAndRevision}.
	 */
	private static CommitDescriptor getUploadCommit(SessionParameters parameters,
			PredicateWithException<CommitDescriptor, StorageException> shouldRejectUploadIfTooOld, IndexLayer indexLayer,
													InternalProjectId projectId, String userName) throws BadRequestException, StorageException, UploadRejectedException {

		// The commit is resolved first because the branch check and the age check below both
		// depend on its branch and timestamp.
		CommitDescriptor resolvedCommit = RevisionResolver.resolveRevisionOrCommit(parameters.commitAndRevision(), userName,
				projectId, indexLayer);
		checkBranchExists(resolvedCommit.getBranchName(), indexLayer, projectId);

		// Verify if upload should be rejected because it is too old.
		if (shouldRejectUploadIfTooOld.test(resolvedCommit)) {
			// Thrown before any timestamp adjustment, so an upload that is too old never reserves
			// a session commit.
			throw new UploadRejectedException();
		}

		return resolvedCommit;
	}

	/**
	 * Checks if the given branch exists in Melnevo and logs a warning if it does not.
	 */
	private static void checkBranchExists(String branchName, IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = indexLayer.openProjectIndex(projectId,
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		// The default branch is checked separately because it may not be listed among the other
		// branch names. A missing branch only logs a warning and never aborts the upload.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName())
				&& !repositoryStatus.getBranchNames().contains(branchName)) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Returns the corrected commit to use for the upload, with its timestamp adjusted against the external result
	 * store.
	 */
	private static CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit,
			SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws StorageException {
		// The final true argument is passed through unchanged. The adjusted commit is still
		// checked against existing sessions afterwards.
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit,
			openExternalResultBranchingLayer(openExternalResultRawStore), true);
	}

	/**
	 * Returns a unique commit for the session by incrementing the timestamp of the passed commit until it does not
	 * clash with an existing session's commit.
	 */
	private static CommitDescriptor getUniqueSessionCommit(CommitDescriptor commit,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Each clash moves the timestamp forward by one step. For example, if sessions exist at
		// 1000 and 1001, a request at 1000 ends up at 1002. This is only free of races while the
		// caller holds the project session lock.
		while (!sessionIndex.getSessionIdsByCommit(commit).isEmpty()) {
			commit = commit.cloneWithIncrementedTimestamp();

		}
		return commit;
	}

	/**
	 * Creates and persists a new session info entity to the session index.
	 *
	 * @param parameters                   Upload parameters specified in the client.
	 * @param projectId                    project id
	 * @param indexLayer                   layer for interacting with indexes
	 * @param lockProvider                 lock provider
	 * @param userName                     the current user name
	 * @param shouldRejectUpload           predicate to check if an upload should be rejected by age
	 * @param openExternalResultRawStore   creates a new raw input store for external analysis
	 * @return the session info
	 */
	public static ExternalAnalysisSessionInfo createSession(SessionParameters parameters,
															InternalProjectId projectId,
															IndexLayer indexLayer,
															ILockProvider lockProvider,
															String userName,
															PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload,
															SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws BadRequestException, StorageException, UploadRejectedException {
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer.openProjectIndex(projectId,
				ExternalAnalysisImportSessionIndex.class, null);
		LOGGER.traceEntry("createSession(parameters={}, sessionIndex={})", parameters, sessionIndex);
		// The partition is trimmed before validation, so surrounding whitespace never becomes part
		// of the stored name.
		String partition = parameters.partition().trim();
		LOGGER.trace("Validating partition name ...");
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		LOGGER.trace("Selecting storage backend ...");
		// The backend is selected before the lock is taken, so this lookup does not extend the
		// critical section.
		Optional<ExternalStorageBackend> targetStorage = StorageBackendLookup.selectStorageBackend(
			indexLayer.openGlobalStorageSystem(), indexLayer.openProjectStorageSystem(projectId));

		// The lock is per project, so session creation in different projects does not block each
		// other.
		String lockName = PROJECT_SESSION_LOCK_NAME_PREFIX + projectId;
		Lock lock = lockProvider.obtainLock(lockName);
		LOGGER.trace("Acquired lock {}.", lockName);
		// Commit resolution and session creation both happen under the lock. Otherwise two
		// concurrent requests could pick the same unique commit.
		lock.lock();
		LOGGER.trace("Locked lock {}.", lockName);

		try {
			CommitDescriptor resolvedSessionCommit =
					resolveSessionCommit(targetStorage.orElse(null), parameters, sessionIndex, shouldRejectUpload, userName, projectId,
							indexLayer, openExternalResultRawStore);
			String repository = resolveRepository(parameters.commitAndRevision(), userName, projectId, indexLayer);

			LOGGER.trace("Creating session info ...");
			ExternalAnalysisSessionInfo session =
					sessionIndex.createSessionInfoForCommit(
							new ExternalStorageBackendResolvedCommitAndRevision(
									resolvedSessionCommit,
									parameters.commitAndRevision().revision(),
									repository
							),
							targetStorage.orElse(null),
							userName,
							parameters.uploadMessage(),
							partition,
							parameters.moveToLastCommit(),
							parameters.repositoryId()
					);

			return LOGGER.traceExit(session);
		} finally {
			// The lock is released even when resolution throws, for example
			// UploadRejectedException.
			lock.unlock();
		}
	}

	/**
	 * An external storage backend keeps the resolved commit exactly as it is. Without a backend,
	 * the commit is adjusted against the result store and then made unique among sessions.
	 */
	private static CommitDescriptor resolveSessionCommit(@Nullable ExternalStorageBackend targetStorage,
														 SessionParameters parameters,
														 ExternalAnalysisImportSessionIndex sessionIndex,
														 PredicateWithException<CommitDescriptor, StorageException> shouldRejectUpload,
														 String userName,
														 InternalProjectId projectId, IndexLayer indexLayer,
														 SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws StorageException, UploadRejectedException {

		LOGGER.trace("Resolving session commit from {}", parameters.commitAndRevision().toString());
		CommitDescriptor resolvedSessionCommit = getUploadCommit(parameters, shouldRejectUpload, indexLayer, projectId,
				userName);

		// With an external backend, neither the timestamp adjustment nor the uniqueness step runs,
		// so two sessions may share one commit.
		if (targetStorage != null) {
			LOGGER.trace("Skipping timestamp adjustment for external storage backend for {}", parameters.commitAndRevision().toString());
			return resolvedSessionCommit;
		}

		LOGGER.trace("Resolving corrected commit from {}", resolvedSessionCommit.toString());
		resolvedSessionCommit = getCorrectedCommit(resolvedSessionCommit, openExternalResultRawStore);
		LOGGER.trace("Resolving unique session commit from {}", resolvedSessionCommit.toString());
		return getUniqueSessionCommit(resolvedSessionCommit, sessionIndex);
	}

	private static @Nullable String resolveRepository(CommitAndRevision commitAndRevision, String userName,
													  InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		String repository = commitAndRevision.repository();
		// The repository is looked up only when a revision was given without one. An explicit
		// repository is always kept as it is.
		if (commitAndRevision.revision() != null && repository == null) {
			Optional<Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository>> revisionAndRepository =
					RevisionResolver.resolveRevisionAndRepository(commitAndRevision.revision(), null, userName, projectId, indexLayer);
			// Returns null when the revision cannot be resolved, instead of failing.
			return revisionAndRepository.map(commitDescriptorRevisionAndRepositoryPair -> commitDescriptorRevisionAndRepositoryPair.getSecond().repositoryIdentifier()).orElse(null);
		}
		return repository;
	}

	/**
	 * Opens a branching layer on top of the external result raw store.
	 */
	private static CommitLayeringBranchingLayer openExternalResultBranchingLayer(
			SupplierWithException<IStore, StorageException> openExternalResultRawStore)
			throws StorageException {
		return new CommitLayeringBranchingLayer(openExternalResultRawStore.get(),
				new PlainCommitLayeringDataLayout());
	}

}
