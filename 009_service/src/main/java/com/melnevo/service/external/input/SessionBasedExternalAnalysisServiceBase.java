/*
 * Drives session-based uploads of external analysis results. process resolves or creates a
 * session, validates the request against it, hands the work to the subclass's processRequest, and
 * records an UPLOADED processing step in the status index. A session named auto-create is built
 * from the request options and committed in the same call; a named session must exist and be open,
 * and it stays open for later requests. Committing marks the session committed, may attach a
 * revision for revision-based external storage, and schedules a storage job or an integration job
 * unless late-upload scheduling holds it back. logManager gathers the messages of a request for
 * the status step.
 */
package com.melnevo.service.external.input;

import com.google.common.base.Preconditions;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionCreationUtils;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.service.external.status.ExternalAnalysisStatusLogManager;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services that upload external analysis results using sessions. Automatically manages sessions and
 * status entries.
 */
public abstract class SessionBasedExternalAnalysisServiceBase<S extends SessionBasedExternalAnalysisServiceQueryOptions> extends ExternalUploadServiceBase<S> {

	/**
	 * The name of the session parameter.
	 */
	public static final String SESSION_PARAMETER_NAME = "session";

	/**
	 * The constant indicating that a new session should be created.
	 */
	public static final String AUTO_CREATE_SESSION_PARAMETER = "auto-create";

	/** The error message if the session ID is not part of the backend. */
	public static final String SESSION_ID_NOT_FOUND_ERROR = "No session with provided id found.";

	/** The error message if the session is not open anymore. */
	public static final String SESSION_DOES_NOT_EXIST_ERROR = "Session has been committed or deleted.";

	/** The message indicating that the upload message is different from that of the session. */
	public static final String MODIFIED_UPLOAD_MESSAGE_ERROR = "Provided upload message is different from the one used to create the session.";

	/** The message indicating that the partition is different from that of the session. */
	public static final String MODIFIED_PARTITION_NAME_ERROR = "Provided partition name is different from the one used to create the session.";

	public static final String NO_PARTITION_NAME_PROVIDED_ERROR = "Partition name not provided.";

	/** The error message prefix if the session ID could not be found. */
	public static final String NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX = "No session with ID";

	/** Manages log messages that should be included in the external analysis status for the given session */
	protected ExternalAnalysisStatusLogManager logManager = new ExternalAnalysisStatusLogManager();

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Raw results go to the project's external-analysis-results store; createNewSession also
		// hands this opener to session creation as a method reference.
		return openStoreInProject("external-analysis-results", ExternalAnalysisResultIndex.class);
	}

	/**
	 * Returns the session that was used, committed if it was auto-created. The order matters: the
	 * session must exist before the parameters can be checked against it, and processRequest runs
	 * before the commit, so the committed session already holds its import infos.
	 */
	protected final ExternalAnalysisSessionInfo process(EHttpMethod method,
														List<IExternalUploadRequestPart> requestBodyParts,
														S parameters,
														String sessionId) throws StorageException {
		// A null ID fails fast with IllegalArgumentException before any index is opened; callers
		// pass AUTO_CREATE_SESSION_PARAMETER when no session is named.
		Preconditions.checkArgument(sessionId != null, "Session ID must be part of URL or set to auto-create");
		logManager.logUploadStepInitiation(getClass(), getUser());
		logManager.logSessionId(sessionId);
		logManager.logParameters(method, parameters);

		// Opened before the session is resolved because both the success path and the failure path
		// use these indexes.
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisSessionInfo session = getOrCreateSession(parameters, sessionId, sessionIndex);

		// Runs outside the try block, so a message or partition mismatch throws a 400 without the
		// catch branch running: no session deletion and no status write.
		checkParameters(session, parameters);

		try {
			processRequest(session, sessionIndex, requestBodyParts, parameters);

			// Only auto-created sessions are committed here. A named session stays open, so more
			// parts can be added before commitSession(String, ...) is called.
			if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
				commitSession(session, sessionIndex);
			}

			logManager.logSuccess();
			storeStatus(statusIndex, session, true);
			return session;
		} catch (WebApplicationException | StorageException e) {
			logManager.logError(e);

			if (session != null) {
				deleteSession(session.getSessionId(), sessionIndex);
			}

			// Passing null makes storeStatus log an error and return, so a failed request writes
			// no status entry.
			storeStatus(statusIndex, null, false);
			throw e;
		}
	}

	/**
	 * Overridden by sub-classes to process actual request parts. Sessions and status entries are handled automatically.
	 */
	protected abstract void processRequest(ExternalAnalysisSessionInfo session,
										   ExternalAnalysisImportSessionIndex sessionIndex,
										   List<IExternalUploadRequestPart> externalAnalysisResults, S parameters) throws StorageException;

	private ExternalAnalysisSessionInfo getOrCreateSession(S parameters, String sessionId, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, BadRequestException {
		// Only the literal auto-create value triggers creation; any other string is treated as the
		// ID of an existing session.
		if (sessionId.equals(AUTO_CREATE_SESSION_PARAMETER)) {
			// Partition is only mandatory if we auto-create a session (otherwise we get it from the session).
			requirePartition(parameters);
			return createNewSession(parameters);
		} else {
			return getOpenSession(sessionId, sessionIndex);
		}
	}

	/**
	 * Creates a new session and returns it.
	 *
	 * @throws BadRequestException if the upload is rejected.
	 */
	protected ExternalAnalysisSessionInfo createNewSession(S parameters) throws BadRequestException, StorageException {
		try {
			// shouldRejectUpload is passed as a callback, so session creation can ask about the
			// resolved commit; the raw store opener is passed as a method reference in the same
			// way.
			ExternalAnalysisSessionInfo session = ExternalAnalysisSessionCreationUtils.createSession(
					convertSessionParameters(parameters),
					serviceInfo.getInternalId(),
					getIndexLayer(), serviceInfo.getLockProvider(),
					getUser().getUsername(),
					commitDescriptor -> SessionBasedExternalAnalysisServiceBase.this.shouldRejectUpload((CommitDescriptor) commitDescriptor),
					this::openExternalResultRawStore
			);

			LOGGER.trace("Logging session creation ...");
			logManager.logSessionCreation(session.getSessionId());
			return session;
		} catch (UploadRejectedException e) {
			// A rejection during session creation is turned into the service's own upload-rejected
			// exception, which this method documents as a BadRequestException.
			throw getUploadRejectedException();
		}
	}

	private ExternalAnalysisSessionCreationUtils.SessionParameters convertSessionParameters(S parameters) {
		// Maps the request options onto session creation parameters: partition, commit and
		// revision, message, the move-to-last-commit flag and the repository ID.
		return new ExternalAnalysisSessionCreationUtils.SessionParameters(
				parameters.getPartition(),
				parameters.getCommitAndRevision(),
				parameters.getUploadMessage(),
				parameters.isMoveToLastCommit(),
				parameters.getRepositoryId()
		);
	}

	private ExternalAnalysisSessionInfo getOpenSession(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// An unknown ID yields a 404. An existing session that is committed or deleted yields a
		// 400 below, after the fetch has been logged.
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId).orElseThrow(() -> new NotFoundException(NO_SESSION_FOUND_EXCEPTION_MESSAGE_PREFIX + " " + sessionId + " found!"));
		logManager.logSessionFetch(session.getSessionId());

		if (!session.isOpen()) {
			throw new BadRequestException("Session " + sessionId + " has been committed or deleted!");
		}

		return session;
	}

	/**
	 * Commits a named session on request. The session must still be open, so a second commit of
	 * the same session fails with a 400.
	 */
	protected ExternalAnalysisSessionInfo commitSession(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex) throws NotFoundException, StorageException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(session, sessionIndex);
		return session;
	}

	/**
	 * Commits the session, which means it cannot be changed anymore. A job will be scheduled that converts those
	 * session results into execution results.
	 */
	private void commitSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		logManager.logSessionCommit(session.getSessionId());

		// Must run before setCommitted and the index write, so the stored session carries the
		// resolved revision. It may return a new object, hence the reassignment.
		session = updateSessionForRevisionBasedExternalStorageIntegration(session);

		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// Example with a 60-minute threshold: if the newest repository commit is at 10:00 and the
		// session commit is at 08:30, then 08:30 is before 09:00 and the upload is late. With a
		// non-empty late-upload schedule it stays committed but unscheduled. Otherwise a job is
		// scheduled only when markSessionAsScheduled returns true.
		if (isLateUpload(session) && isLateUploadScheduleOptionConfigured()) {
			LOGGER.warn("Delaying late external upload: " + session);
		} else if (sessionIndex.markSessionAsScheduled(session)) {
			// Yes, we are ready to process the upload.
			scheduleJob(session);
		}
	}

	/**
	 * Looks the session up before deleting it, so a missing ID yields a 404 and the removed
	 * session info can be returned.
	 */
	protected static ExternalAnalysisSessionInfo deleteSession(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, NotFoundException {
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new NotFoundException("Session with ID '" + sessionId + "' does not exist.")
		);
		sessionIndex.deleteSession(sessionId);
		return sessionInfo;
	}

	/**
	 * @throws BadRequestException if external storage backend is revision-based and the commit was specified by time.
	 */
	protected static void checkSession(SessionBasedExternalAnalysisServiceQueryOptions parameters, ExternalAnalysisSessionInfo session) throws BadRequestException {

		// A revision given in the request takes precedence over the session's own revision; only
		// when both are null is the upload treated as addressed by timestamp.
		String revision = parameters.getCommitAndRevision().revision();
		if (revision == null) {
			revision = session.getRevision();
		}

		ExternalStorageBackend targetStorage = session.getTargetStorage();
		if (revision == null && targetStorage != null && targetStorage.useRevisionBasedBackend()) {
			throw new BadRequestException("External storage backend with revision-based paths does not support uploads to timestamps: " + targetStorage.externalStorageBackendName());
		}
	}

	private boolean isLateUpload(ExternalAnalysisSessionInfo session) throws StorageException {
		long timestamp = session.getCommit().getTimestamp();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		long latestCommitTimestamp = repositoryLogIndex.getNewestTimestamp();

		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		int ageThresholdMinutes = LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
		// The session is late when its commit timestamp is older than the newest repository
		// timestamp minus the threshold in minutes; a timestamp exactly at that boundary is not
		// late.
		return timestamp < latestCommitTimestamp - Duration.ofMinutes(ageThresholdMinutes).toMillis();
	}

	private boolean isLateUploadScheduleOptionConfigured() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		// An empty schedule string counts as not configured, so late uploads are then scheduled
		// like any other upload.
		return !StringUtils.isEmpty(uploadSchedule);
	}

	private void scheduleJob(ExternalAnalysisSessionInfo session) throws StorageException {
		// A session with a target storage gets a storage job keyed by its session ID; any other
		// session gets an integration job for its commit.
		if (session.getTargetStorage() != null) {
			schedule(new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
					StoreAnalysisResultsInExternalStorageTrigger.class,
					null,
					new StoreAnalysisResultsInExternalStorageTrigger.JobParameter(session.getSessionId(), false),
					"external analysis data were uploaded."));
		} else {
			// The lock is named after the integration trigger class. It makes the
			// already-scheduled check and the scheduling one step, so concurrent commits for the
			// same commit cannot both schedule an integration job.
			Lock lock = serviceInfo.getLockProvider().obtainLock(IntegrateImportedAnalysisResultsTrigger.class.getName());
			lock.lock();
			try {
				if (!DelayedExternalUploadIntegrationTrigger.isIntegrateTriggerAlreadyScheduled(session.getCommit(),
						serviceInfo.getIndexLayer(), serviceInfo.getInternalId())) {
					schedule(new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
							IntegrateImportedAnalysisResultsTrigger.class,
							session.getCommit(),
							"external analysis data were uploaded."));
				}
			} finally {
				// Released in finally, so a failure while scheduling cannot leave the lock held.
				lock.unlock();
			}
		}
	}

	private ExternalAnalysisSessionInfo updateSessionForRevisionBasedExternalStorageIntegration(ExternalAnalysisSessionInfo session) throws StorageException {
		if (shouldSkipResolving(session)) {
			return session;
		}

		// Resolution can come back empty, for example when the commit has no log entry or is not a
		// code commit; the session is then returned unchanged.
		Optional<RepositoryRevisionIndex.RevisionAndRepository> revisionAndRepository = guessRevisionAndRepository(session.getCommit());
		if (revisionAndRepository.isPresent()) {
			// Builds a new session info that copies every field except the commit-and-revision,
			// which now pairs the original commit with the revision and repository that were
			// found.
			return new ExternalAnalysisSessionInfo(
					session.getSessionId(),
					session.getTargetStorage(),
					new ExternalStorageBackendResolvedCommitAndRevision(
							session.getCommit(),
							revisionAndRepository.get().revision(),
							revisionAndRepository.get().repositoryIdentifier()
					),
					session.getUsername(),
					session.getMessage(),
					session.getPartition(),
					session.shouldMoveUploadToLastCommit(),
					session.getUploadTimestamp()
			);
		} else {
			return session;
		}
	}

	private static boolean shouldSkipResolving(ExternalAnalysisSessionInfo session) {
		// Only revision-based external storage needs a resolved revision; sessions without a
		// target storage, or whose storage is not revision-based, are left as they are.
		if (session.getTargetStorage() == null || !session.getTargetStorage().useRevisionBasedBackend()) {
			return true;
		}

		// skip resolving if a revision is given, *or if we don't even have a commit*.
		if (session.getRevision() != null) {
			return true;
		}
		// Without a commit there is nothing to look up in the repository log.
		return session.getCommit() == null;
	}

	/**
	 * Given a commit descriptor, tries to guess the appropriate commit/revision combination if the current external
	 * upload is for the external storage backend. For this to succeed, the external upload must have been specified for
	 * a commit. If the commit refers to a delta only, we won't be able to find a revision for it.
	 */
	private Optional<RepositoryRevisionIndex.RevisionAndRepository> guessRevisionAndRepository(CommitDescriptor sessionCommit) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// An empty result is returned for commits the repository log does not know.
		RepositoryLogEntryAggregate sessionCommitLogEntry = repositoryLogIndex.getEntry(sessionCommit);

		if (sessionCommitLogEntry == null) {
			return Optional.empty();
		}

		try {
			RepositoryLogEntry logEntry = sessionCommitLogEntry.getPrimaryEntry();
			// Only an entry whose commit types include CODE_COMMIT yields a revision; any other
			// primary entry resolves to empty.
			if (logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT)) {
				return Optional.of(new RepositoryRevisionIndex.RevisionAndRepository(
						logEntry.getRevision(),
						logEntry.getRepositoryIdentifier()
				));
			}
		} catch (NullPointerException e) {
			// Cannot imagine how this would occur, but let's log it in case somebody gets it.
			LOGGER.atWarn().withThrowable(e).log("Could not look up primary log entry from {} while trying to resolve revision from commit", sessionCommitLogEntry);
		}

		return Optional.empty();
	}

	private void schedule(JobDescriptor job) throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
	}


	/**
	 * Resolves and stores the processing status of the given session.
	 */
	protected void storeStatus(
			ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisSessionInfo session,
			boolean success
	) throws StorageException {
		// Both the null session passed by the failure branch of process and a session without a
		// commit end here, and no status is written.
		if (session == null || session.getCommit() == null) {
			// this happens if an error occurred while creating the session. In this case, the error was already
			// logged, so it is okay to just ignore it here.
			LOGGER.error("Failed to store status as no session was created before the first error!");
			return;
		}

		CommitDescriptor sessionCommit = session.getCommit();

		// The old status is read first and handed back to the update call along with the new one.
		// copy receives it together with a supplier that builds a fresh status for the session
		// commit containing the session's partition.
		ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(sessionCommit);
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(
				oldStatus,
				() -> {
					ExternalAnalysisStatusInfo created = new ExternalAnalysisStatusInfo(
							sessionCommit,
							true,
							session.getUploadTimestamp()
					);
					created.addPartition(session.getPartition());
					return created;
				}
		);
		status.setMessage(session.getMessage());
		if (session.getTargetStorage() != null) {
			// The flag is only ever set here, never cleared.
			status.setStoredExternally(true);
		}

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.UPLOADED,
				success
		);
		// Attaches all messages that logManager gathered during this request, such as the logged
		// parameters and session events.
		step.addMessages(logManager.getProcessingMessages());

		status.addProcessingStep(step);
		statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	private static void checkParameters(ExternalAnalysisSessionInfo sessionInfo, SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		String uploadMessage = parameters.getUploadMessage();
		// A null message or the default text skips the check; any other message must equal the
		// session's. Example: a session created with 'Nightly' accepts a request with 'Nightly'
		// and rejects one with 'Retry' with a 400.
		if (uploadMessage != null && !uploadMessage.equals("External analysis data upload")
				&& !parameters.getUploadMessage().equals(sessionInfo.getMessage())) {
			throw new BadRequestException("Provided upload message is different from the one used to create the session! Either provide the same upload message or skip it.");
		}
		String partition = parameters.getPartition();
		// A null partition skips the check; otherwise the partition must match the session's
		// exactly, and the error shows both names.
		if (partition != null && !partition.equals(sessionInfo.getPartition())) {
			throw new BadRequestException("Provided partition name is different from the one used to create the session! Either provide the same partition name or skip it."
					+ String.format("'%s' vs  '%s'", partition, sessionInfo.getPartition()));
		}
	}

	protected void requirePartition(S parameters) {
		// Called only on the auto-create path, since an existing session already carries its
		// partition.
		if (parameters.getPartition() == null) {
			throw new BadRequestException("Partition name must be provided.");
		}
	}
}
