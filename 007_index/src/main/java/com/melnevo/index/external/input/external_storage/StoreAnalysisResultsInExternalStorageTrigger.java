/*
 * Runs as a job for one project: it opens the session, status, credential and migration indexes,
 * hands each committed session to a SessionUploader, and records each session's outcome in the
 * status index. Closing the uploader schedules change retrievers and may throw an aggregated
 * RepositoryException. That exception becomes a reschedule request delayed by the entry of a
 * static list chosen by the job's retry count, and it propagates unchanged once the list is
 * exhausted. After a run that ends without an exception, the trigger schedules itself again if any
 * committed session still has a target storage. schedule skips enqueueing while a job of this
 * trigger class is already in the project's job queue.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.index.external.input.SessionBasedExternalAnalysisResultsTriggerBase;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Scans the {@link ExternalAnalysisImportSessionIndex} for new sessions and uploads the associated data in a zip file
 * to the backing artifact store. It is important to note that this does not mean that the data will be processed, but
 * just that it is available in the backing store for any arbitrary server to pick up.
 */
@NullMarked
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Indexed by retry count: count 0 waits one minute, count 1 eight, count 2 thirty-two, and at
	 * count 3 the error is rethrown. Not final, so the test hook can swap it.
	 */
	private static UnmodifiableList<Duration> retryDelays =
			CollectionUtils.asUnmodifiable(List.of(
					Duration.ofMinutes(1),
					Duration.ofMinutes(8),
					Duration.ofMinutes(32)
			));

	/**
	 * Replaces the retry delays, e.g. to avoid tests taking too long. Closing the result restores the old delays.
	 */
	@TestOnly
	public static AutoCloseable setRetryDelaysForTesting(List<Duration> delays) {
		UnmodifiableList<Duration> oldRetryDelays = retryDelays;
		// Copies the caller's list, so later changes to it do not affect the delays.
		retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
		// Restores the list captured before the swap, even if the delays were replaced again in
		// between.
		return () -> retryDelays = oldRetryDelays;
	}

	/**
	 * Schedules the trigger for the given project. Also makes sure a job is not scheduled multiple times: If no job is
	 * scheduled, this method returns as expected; in case a job IS triggered, no new job will be scheduled.
	 */
	public static synchronized void schedule(InternalProjectId projectId, IndexLayer indexLayer,
											 String schedulingReason) throws StorageException {
		// The check and the enqueue both run under the class lock, so two threads of this JVM
		// cannot both pass the check and schedule.
		if (isAlreadyScheduled(projectId, indexLayer)) {
			LOGGER.debug("Skipped scheduling {} since it was already scheduled.",
					StoreAnalysisResultsInExternalStorageTrigger.class.getSimpleName());
			return;
		}

		// The JobParameter carries the internal project id that execute reads back to open the
		// project storage.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				new JobDescriptor(projectId, indexLayer.resolveToPrimaryPublicProjectId(projectId),
						StoreAnalysisResultsInExternalStorageTrigger.class, null, new JobParameter(projectId),
						schedulingReason));
	}

	private static boolean isAlreadyScheduled(InternalProjectId internalProjectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectAnalysisProgressIndex projectProgressIndex =
				indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class,
						indexLayer.resolveProject(internalProjectId));

		DurableSet<ScheduledJob> scheduledJobs = projectProgressIndex.createJobQueueSet();

		// Matches on the trigger class name only, within this project's job queue.
		return scheduledJobs.stream()
				.anyMatch(job -> StoreAnalysisResultsInExternalStorageTrigger.class.getName()
						.equals(job.getTriggerName()));
	}

	public void execute() throws Exception {
		JobParameter parameter = (JobParameter) jobDescriptor.getParameterObject(JobParameter.class);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(parameter.projectId());

		// The S3 archive index is passed as a supplier, so it is opened only when an S3 upload
		// records a path.
		uploadSessions(
				projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null),
				getProjectConfiguration(projectStorage),
				() -> openS3ArchiveIndex(projectStorage),
				openExternalCredentialsIndex(globalStorage),
				projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class, null),
				globalStorage.openGlobalIndex(MigratedArchivePathsIndex.class));
	}

	private static S3ArchiveIndex openS3ArchiveIndex(
			ProjectStorageSystem projectStorage) throws StorageException {
		// A fixed index name, so every run of this trigger addresses the same S3 archive index of
		// the project.
		return projectStorage.openProjectIndex(
				S3ArchiveIndex.class,
				S3ArchiveIndex.createIndexName("external-analysis-data"), null);
	}

	private void uploadSessions(ExternalAnalysisImportSessionIndex sessionIndex,
								ProjectConfiguration projectConfiguration,
								SupplierWithException<S3ArchiveIndex, StorageException> s3ArchiveIndexSupplier,
								IExternalCredentialsProvider externalCredentialsProvider,
								ExternalAnalysisStatusIndex statusIndex,
								MigratedArchivePathsIndex migratedArchivePathsIndex)
			throws RepositoryException, RescheduleRequestedException, StorageException {
		// Try-with-resources runs close after the loop; the aggregated error thrown by close is
		// caught by the RepositoryException handler below.
		try (
			SessionUploader sessionUploader = new SessionUploader(
					sessionIndex,
					migratedArchivePathsIndex,
					projectConfiguration,
					s3ArchiveIndexSupplier,
					externalStorage -> getClientForProtocol(externalCredentialsProvider, externalStorage),
					protocol -> scheduleChangeRetriever(projectConfiguration, protocol),
					LOGGER)
		) {
			uploadSessions(statusIndex, sessionIndex.getCommittedSessions(), sessionUploader);
		} catch (RepositoryException e) {
			// When no delay is left, the original RepositoryException is rethrown unchanged
			// instead of a reschedule request.
			Duration retryDelay = getRetryDelay().orElseThrow(() -> e);

			LOGGER.atWarn().withThrowable(e).log(
					"Failed to upload session(s); Retrying in {} seconds.", retryDelay.toSeconds()
			);
			// Example: at retry count 0 the job asks to run again at now plus 60 seconds, and the
			// log says "Retrying in 60 seconds."
			throw new RescheduleRequestedException(e, Instant.now().plus(retryDelay));
		}

		// The index is read again after the run: uploaded sessions were deleted, and sessions
		// committed meanwhile are now included. This check is reached only when no exception left
		// the try block.
		if (sessionIndex.getCommittedSessions().stream()
				.anyMatch(session -> session.getTargetStorage().isPresent())) {
			// Reschedule this trigger to handle the remaining sessions that have a target storage.
			schedule(jobDescriptor.getInternalProjectId(), indexLayer, jobDescriptor.getSchedulingReason());
		}
	}

	private void uploadSessions(ExternalAnalysisStatusIndex statusIndex,
								List<ExternalAnalysisSessionInfo> committedSessions,
								SessionUploader sessionUploader) throws StorageException {
		// Each outcome is stored right after the session is processed, before close may throw.
		for (ExternalAnalysisSessionInfo session : committedSessions) {
			boolean isSuccess = sessionUploader.processSession(session);
			storeProcessingStatus(isSuccess, session, session.getCommit(), statusIndex, Collections.emptySet());
		}
	}

	private void scheduleChangeRetriever(ProjectConfiguration projectConfiguration,
										 EExternalStorageBackendProtocol protocol)
			throws StorageException {
		// Schedules the trigger named by the protocol for this project; called once per changed
		// backend from SessionUploader.close.
		ISchedulerCommunicator.getInstance()
				.scheduleExternallyStartedTrigger(indexLayer, projectConfiguration.getInternalId(),
						protocol.getChangeRetrieverTriggerName());
	}

	private Optional<Duration> getRetryDelay() {
		// getRetryCount comes from the base trigger, and the same count selects the delay.
		if (getRetryCount() >= retryDelays.size()) {
			return Optional.empty();
		}
		return Optional.of(retryDelays.get(getRetryCount()));
	}

	private SimpleArtifactStoreClientBase<?> getClientForProtocol(
			IExternalCredentialsProvider externalCredentialsProvider, ExternalStorageBackend externalStorage)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		ExternalCredentials externalCredentials =
				externalCredentialsProvider.getExternalCredentials(externalStorage.credentialsName());
		// Missing credentials become a ProjectConfigurationException, which tryProcessSession
		// records as this session's failure.
		if (externalCredentials == null) {
			throw new ProjectConfigurationException(
					"Failed to read credentials '%s' for external storage '%s'."
							.formatted(externalStorage.credentialsName(), externalStorage.externalStorageBackendName()));
		}
		return ArtifactStoreUtils.getClientForProtocol(externalStorage, externalCredentials, indexLayer);
	}

	private static ExternalCredentialsIndex openExternalCredentialsIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
	}

	private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// A project storage without a configuration fails the whole job with a StorageException
		// before any session is processed.
		return ObjectUtils.requireNonNullElseThrow(ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem),
				() -> new StorageException(
						"Could not find project configuration in project storage system '%s'."
								.formatted(projectStorageSystem.getStorageSystemId())));
	}

	public Set<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	@Override
	public Set<String> getWriteStores() {
		// Adds the session, results and meta stores to whatever the base trigger already writes.
		return CollectionUtils.unionSet(
				super.getWriteStores(),
				Set.of("external-analysis-results", "external-analysis-session", "_meta"));
	}

	public ETriggerConcurrency getConcurrency() {
		// The trigger runs with maintenance concurrency.
		return ETriggerConcurrency.MAINTENANCE;
	}

	@VisibleForTesting
	record JobParameter(InternalProjectId projectId) {
	}
}
