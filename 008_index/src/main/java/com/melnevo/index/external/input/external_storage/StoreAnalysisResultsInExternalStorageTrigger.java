/*
 * Runs as a scheduled job for one project and uploads its committed upload sessions to their
 * external storages through a SessionUploader, recording a processing status for each session.
 * execute opens the project and global indexes and hands them to the uploader, together with
 * callbacks that create a storage client and schedule a storage's change retriever. If the
 * uploader's close() throws, the job asks to be rescheduled after the delay for the current retry
 * count. Once the delays run out, the original exception is thrown. After a run without that
 * exception, the job schedules itself again while committed sessions with a target storage remain.
 * The static schedule method adds the job only if no job of this trigger is already queued for the
 * project.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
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

/**
 * Uploads external analysis results to one or multiple artifact storages.
 *
 * <h2>Internal Handling</h2>
 *
 * <h3>Session upload</h3>
 * The trigger uploads all committed sessions from the {@link ExternalAnalysisImportSessionIndex} whose
 * {@link ExternalAnalysisSessionInfo#getTargetStorage()} is set to this specified external storage configuration.
 * <br>
 * For each session, the trigger uploads an {@link OutgoingExternalStorageArchive} and an
 * {@link OutgoingExternalAnalysisSessionMetadata} file. The archive contains the raw external analysis results.
 *
 * <h3>Failed upload</h3>
 * If an upload fails, the session remains in the {@link ExternalAnalysisImportSessionIndex}.
 * The trigger reschedules itself with increasing delays.
 * If the retry limit is exceeded, the error is thrown.
 */
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Indexed by the retry count: count 0 waits 1 minute, 1 waits 8 minutes, 2 waits 32 minutes,
	 * and 3 or more means no further retry. The field is not final so the test hook below can swap
	 * it.
	 */
	private static UnmodifiableList<Duration> retryDelays = CollectionUtils.asUnmodifiable(
			List.of(Duration.ofMinutes(1), Duration.ofMinutes(8), Duration.ofMinutes(32)));

	@TestOnly
	public static AutoCloseable setRetryDelaysForTesting(List<Duration> delays) {
		UnmodifiableList<Duration> oldRetryDelays = retryDelays;
		// The given list is copied, so later changes to the caller's list do not affect the
		// delays.
		retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
		// Closing the returned handle restores the previous delays.
		return () -> StoreAnalysisResultsInExternalStorageTrigger.retryDelays = oldRetryDelays;
	}

	/**
	 * Schedules the trigger if it isn't already scheduled.
	 */
	public static synchronized void schedule(
			InternalProjectId projectId, IndexLayer indexLayer, String schedulingReason) throws StorageException {
		// Check and schedule run under the class lock, so two concurrent calls in this process
		// cannot both queue the job.
		if (isAlreadyScheduled(projectId, indexLayer)) {
			LOGGER.debug("Skipped scheduling {} since it was already scheduled.",
					StoreAnalysisResultsInExternalStorageTrigger.class.getSimpleName());
			return;
		}
		// The project id travels in the JobParameter, which execute reads back to choose the
		// project storage.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				JobDescriptor.forProject(projectId)
						.withPrivilegedTrigger(StoreAnalysisResultsInExternalStorageTrigger.class)
						.withSchedulingReason(schedulingReason)
						.withParameter(new JobParameter(projectId))
						.build());
	}

	/**
	 * Checks whether this trigger is already scheduled, by reading the {@link ProjectAnalysisProgressIndex} which
	 * contains all scheduled triggers.
	 */
	private static boolean isAlreadyScheduled(InternalProjectId internalProjectId,
											  IndexLayer indexLayer) throws StorageException {
		ProjectAnalysisProgressIndex projectProgressIndex = indexLayer.openNonHistorizedProjectIndex(
				ProjectAnalysisProgressIndex.class, indexLayer.resolveProject(internalProjectId));
		DurableSet<ScheduledJob> scheduledJobs = projectProgressIndex.createJobQueueSet();
		// Any queued job whose trigger name equals this class's fully qualified name counts,
		// whatever its scheduling reason or parameter.
		return scheduledJobs.stream().anyMatch(job -> StoreAnalysisResultsInExternalStorageTrigger.class.getName()
				.equals(job.getTriggerName()));
	}

	@Override
	public void execute() throws Exception {
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(parameter.projectId());

		// The S3 archive index is passed as a supplier, so it is opened only when a storage's
		// handleChangedPath asks for it.
		uploadSessions(projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null),
				getProjectConfiguration(projectStorage), () -> openS3ArchiveIndex(projectStorage),
				openExternalAccountIndex(globalStorage),
				projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class,
						null), globalStorage.openGlobalIndex(MigratedArchivePathsIndex.class));
	}

	private static S3ArchiveIndex openS3ArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException {
		return projectStorage.openProjectIndex(S3ArchiveIndex.class,
				S3ArchiveIndex.createIndexName("external-analysis-data"), null);
	}

	private void uploadSessions(
			ExternalAnalysisImportSessionIndex sessionIndex, ProjectConfiguration projectConfiguration,
			SupplierWithException<S3ArchiveIndex, StorageException> s3ArchiveIndexSupplier,
			IExternalAccountProvider externalAccountProvider, ExternalAnalysisStatusIndex statusIndex,
			MigratedArchivePathsIndex migratedArchivePathsIndex)
			throws RepositoryException, RescheduleRequestedException, StorageException {

		// Leaving this block closes the uploader, which schedules change retrievers and may then
		// throw the aggregated RepositoryException handled by the catch below.
		try (SessionUploader sessionUploader = new SessionUploader(
				sessionIndex,
				migratedArchivePathsIndex,
				projectConfiguration,
				s3ArchiveIndexSupplier,
				externalStorage -> getClientForProtocol(externalAccountProvider, externalStorage),
				externalStorage -> scheduleChangeRetriever(projectConfiguration, externalStorage),
				LOGGER)) {

			uploadSessions(statusIndex, sessionIndex.getCommittedSessions(), sessionUploader);
		} catch (RepositoryException e) {
			Duration retryDelay =
					getRetryDelay().orElseThrow(() -> e);
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to upload session(s); Retrying in {} seconds.", retryDelay.toSeconds());
			// Each uploader's errors lead to one reschedule at the current time plus the delay,
			// for example 8 minutes when the retry count is 1.
			throw new RescheduleRequestedException(e, Instant.now().plus(retryDelay));
		}
		// The committed sessions are read again after the uploads; this check is reached only when
		// no reschedule was requested above.
		if (sessionIndex.getCommittedSessions().stream().anyMatch(session -> session.getTargetStorage().isPresent())) {
			// If there are sessions with an explicitly set external storage left, keep the trigger running
			schedule(jobDescriptor.getInternalProjectId(), indexLayer, jobDescriptor.getSchedulingReason());
		}
	}

	private void uploadSessions(
			ExternalAnalysisStatusIndex statusIndex, List<ExternalAnalysisSessionInfo> committedSessions, SessionUploader sessionUploader) throws StorageException {

		for (ExternalAnalysisSessionInfo session : committedSessions) {
			boolean isSuccess = sessionUploader.processSession(session);
			// A failed session is recorded with a false status, while its session stays in the
			// index for the retry.
			storeProcessingStatus(isSuccess, session, session.getCommit(), statusIndex, Collections.emptySet());
		}
	}

	private void scheduleChangeRetriever(
			ProjectConfiguration projectConfiguration,
			IExternalStorageConfiguration externalStorage) throws StorageException {
		// The periodic trigger to start is named by the storage itself, so each storage type
		// chooses its own change retriever.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(
				indexLayer, projectConfiguration.getInternalId(),
				externalStorage.getChangeRetrieverTriggerName(),
				SchedulingReason.of("External analysis results stored"));
	}

	private Optional<Duration> getRetryDelay() {
		// For example, with three delays and a retry count of 3 the result is empty.
		if (getRetryCount() >= retryDelays.size()) {
			return Optional.empty();
		}
		return Optional.of(retryDelays.get(getRetryCount()));
	}

	private SimpleArtifactStoreClientBase<?> getClientForProtocol(IExternalAccountProvider externalAccountProvider, IExternalStorageConfiguration externalStorage) throws StorageException, RepositoryException, ProjectConfigurationException {
		return ArtifactStoreUtils.getClientForProtocol(
				externalStorage, externalAccountProvider, indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	private static ExternalAccountIndex openExternalAccountIndex(
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
	}

	private static ProjectConfiguration getProjectConfiguration(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// A project storage without a configuration fails the job with a StorageException that
		// names the storage system id.
		return ObjectUtils.requireNonNullElseThrow(
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem), () -> new StorageException(
						"Could not find project configuration in project storage system '%s'."
								.formatted(projectStorageSystem.getStorageSystemId())));
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asHashSet("external-analysis-uploads");
	}

	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils
				.unionSet(super.getWriteStores(), Set.of("external-analysis-uploads", "external-analysis-session", "_meta"));
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE;
	}

	/**
	 * Parameter for this trigger.
	 *
	 * @param projectId the project id to process the external storage data for.
	 */
	@VisibleForTesting
	record JobParameter(InternalProjectId projectId) {
	}
}
