/*
 * Uploads committed external analysis sessions to the external storage backend each one targets,
 * writing an archive of its raw reports and then a metadata file before deleting the session from
 * the session index. Each processSession call folds its outcome into two accumulators shared
 * across calls: the set of backends that received changes and the map of failures keyed by session
 * id. Callers run processSession for every session first and then close, which schedules change
 * retrievers for the changed backends and only afterwards throws one aggregated exception if any
 * session failed. For S3 targets, the new archive path is also added to the incremental scan
 * index, and a missing schema entry there turns the upload into a success without changes.
 * Migration sessions skip that index but first record their path in the migrated-paths index.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Handles upload processing for individual sessions. Tracks which external storage backends had changes and which
 * sessions failed so the surrounding trigger can schedule the appropriate change retrievers and aggregate errors.
 */
@NullMarked
class SessionUploader implements AutoCloseable {

	private final Logger logger;
	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final MigratedArchivePathsIndex migratedArchivePathsIndex;
	/**
	 * A supplier, so the S3 archive index is opened only when an S3 upload, not a migration, needs
	 * to record a path, and again on each such upload.
	 */
	private final SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier;
	private final ProjectConfiguration projectConfiguration;
	private final IClientProvider clientProvider;
	/**
	 * Called from close with the protocol of each changed backend; a StorageException it throws is
	 * caught and logged there.
	 */
	private final ConsumerWithException<EExternalStorageBackendProtocol, StorageException> scheduleChangeRetriever;

	/**
	 * Filled by processSession and read once in close; as a HashSet it relies on the backend's
	 * equals, so one backend changed by several sessions is scheduled once.
	 */
	private final Set<ExternalStorageBackend> externalStoragesWithChanges = new HashSet<>();
	/**
	 * Keyed by session id, so a second failure for the same id replaces the first exception.
	 */
	private final Map<String, Exception> errorsBySessionId = new HashMap<>();

	public SessionUploader(ExternalAnalysisImportSessionIndex sessionIndex,
						   MigratedArchivePathsIndex migratedArchivePathsIndex,
						   ProjectConfiguration projectConfiguration,
						   SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier,
						   IClientProvider clientProvider,
						   ConsumerWithException<EExternalStorageBackendProtocol, StorageException> scheduleChangeRetriever,
						   Logger logger) {
		this.sessionIndex = sessionIndex;
		this.migratedArchivePathsIndex = migratedArchivePathsIndex;
		this.projectConfiguration = projectConfiguration;
		this.archiveIndexSupplier = archiveIndexSupplier;
		this.clientProvider = clientProvider;
		this.scheduleChangeRetriever = scheduleChangeRetriever;
		this.logger = logger;
	}

	/** Processes a single external analysis session. */
	public boolean processSession(ExternalAnalysisSessionInfo session) {
		Optional<ExternalStorageBackend> externalStorage = session.getTargetStorage();
		// Sessions without a target storage are neither uploaded nor deleted, since deleteSession
		// is reached only through uploadSession.
		if (externalStorage.isEmpty()) {
			return true;
		}

		// A session with an explicit revision is uploaded even on an anonymous branch; only
		// revision-less commits on such branches are skipped and left in the index.
		if (session.getRevision().isEmpty() && GitRefUtils.isAnonymousBranchName(session.getCommit().getBranchName())) {
			logger.info("Skipping upload session '{}' for commit '{}' because it references an anonymous branch.",
					session.getSessionId(), session.getCommit());
			return true;
		}

		SessionProcessingResult sessionProcessingResult = tryProcessSession(session, externalStorage.get());
		// The result feeds at most one accumulator: a failure goes to the error map, a changed
		// backend to the set, and a success without changes to neither.
		sessionProcessingResult.consumeChangedExternalStorageOrError(externalStoragesWithChanges::add,
				error -> errorsBySessionId.put(session.getSessionId(), error));
		return sessionProcessingResult.isSuccess();
	}

	/**
	 * Tries to process a single upload session. The result tells whether the change retriever should be scheduled
	 * based on the outcome of this action.
	 */
	private SessionProcessingResult tryProcessSession(ExternalAnalysisSessionInfo session,
													  ExternalStorageBackend externalStorage) {
		// Any exception, checked or unchecked, becomes a failure result, so one broken session
		// does not stop the caller's loop over the rest.
		try {
			logger.debug("Using write commit: {}", session.getCommit());

			String newUploadedPath = uploadSession(session, externalStorage);

			if (!session.isMigration()) {
				// Non-S3 backends always report changes; for S3 the short-circuit reaches the
				// incremental index, and a false from it means the archive is stored but no change
				// retriever is scheduled for it.
				boolean shouldRetrieveChanges = externalStorage.backendProtocol() != EExternalStorageBackendProtocol.S3
						|| storeChangedPathInIncrementalScanIndex(newUploadedPath);
				if (!shouldRetrieveChanges) {
					logger.warn("Upload from session '{}' will only be available after next reanalysis.",
							session.getSessionId());
					return SessionProcessingResult.ofSuccessWithoutChanges();
				}
			}

			return SessionProcessingResult.ofSuccessWithChanges(externalStorage);
		} catch (Exception e) {
			return SessionProcessingResult.ofFailure(e);
		}
	}

	/**
	 * Stores the path of the report archive in {@link S3ArchiveIndex} for incremental scanning.
	 *
	 * @return {@code true} if the path was successfully added to index, {@code false} if not.
	 */
	private boolean storeChangedPathInIncrementalScanIndex(String newPathToScan) throws StorageException {
		try {
			// The key is added while the index holds its incremental scan lock; the index itself
			// comes fresh from the supplier on each call.
			archiveIndexSupplier.get().runWithIncrementalScanLock(
					lockedIndex -> lockedIndex.addKeysForIncrementalScan(Collections.singleton(newPathToScan))
			);
			return true;
		} catch (StorageException e) {
			// Only this store-missing case becomes false. Any other storage error is rethrown and
			// marks the session failed, although by then the archive and metadata are written and
			// the session is deleted.
			if (e.getMessage().contains("No schema entry for store")) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Upload an external analysis session and delete it from the index when successful. It is important to note that
	 * this does not mean that the data will be processed, but just that it is available in the backing store for any
	 * arbitrary server to pick up.
	 *
	 * @return the target path of the archive that was uploaded.
	 */
	private String uploadSession(ExternalAnalysisSessionInfo session, ExternalStorageBackend externalStorage)
			throws RepositoryException, StorageException, ProjectConfigurationException, IOException {

		// In the trigger, the provider looks up the backend's credentials and throws
		// ProjectConfigurationException if none exist, which fails only this session.
		SimpleArtifactStoreClientBase<?> client = clientProvider.createClient(externalStorage);
		// Archive, then metadata, then deletion: if either write throws, the session stays in the
		// index for a later run.
		OutgoingExternalStorageArchive archive = storeArchive(session, externalStorage, client);
		storeMetadata(session, externalStorage, client, archive);

		sessionIndex.deleteSession(session.getSessionId());

		return archive.getTargetPath();
	}

	private void storeMetadata(ExternalAnalysisSessionInfo session, ExternalStorageBackend externalStorage,
							   SimpleArtifactStoreClientBase<?> client, OutgoingExternalStorageArchive archive)
			throws RepositoryException, IOException {
		// Built from the session, the archive that was just stored and the project configuration.
		OutgoingExternalAnalysisSessionMetadata metadata =
				OutgoingExternalAnalysisSessionMetadata.create(session, archive, projectConfiguration);

		logger.traceEntry("Storing metadata file with {} bytes at '{}'.", metadata.getContentSizeInBytes(),
				metadata.getTargetPath());

		// Written to the same repository or bucket as the archive.
		client.putFile(externalStorage.repositoryOrBucketName(), metadata);

		logger.debug("Stored metadata for session {} successfully at '{}'.",
				session::getSessionId, metadata::getTargetPath);

		logger.traceExit("Successfully stored metadata file at '{}'.", metadata.getTargetPath());
	}

	private OutgoingExternalStorageArchive storeArchive(ExternalAnalysisSessionInfo session,
														ExternalStorageBackend externalStorage,
														SimpleArtifactStoreClientBase<?> client)
			throws IOException, StorageException, RepositoryException {

		// Only infos that pass the raw-report filter go into the archive.
		OutgoingExternalStorageArchive archive = new OutgoingExternalStorageArchive(session, projectConfiguration,
				getRawReports(sessionIndex, session));

		logger.traceEntry("Storing external analysis data archive with {} bytes at '{}'.",
				archive.getContentSizeInBytes(), archive.getTargetPath());

		// The migrated path is recorded before the archive is written, so a failure to record it
		// leaves the archive unwritten.
		if (session.isMigration()) {
			storeMigratedPath(session, archive);
		}

		client.putFile(externalStorage.repositoryOrBucketName(), archive);

		logger.debug("Stored archive for session {} successfully at '{}'.",
				session::getSessionId, archive::getTargetPath);

		// traceExit returns its argument, so the archive is logged and returned in one step.
		return logger.traceExit("Successfully stored external analysis data archive '{}'.", archive);
	}

	private void storeMigratedPath(ExternalAnalysisSessionInfo session, OutgoingExternalStorageArchive archive)
			throws StorageException {
		// The check only logs; a path that was already migrated is still recorded and uploaded
		// again.
		if (migratedArchivePathsIndex.wasMigrated(archive.getTargetPath())) {
			logger.info("Reuploading '{}' which was already migrated by a previous session or another project.",
					archive.getTargetPath());
		}
		try {
			migratedArchivePathsIndex.addMigratedPath(archive.getTargetPath());
		} catch (StorageException e) {
			// The error is logged here and rethrown, so tryProcessSession records this session as
			// failed before any put happens.
			logger.atError().withThrowable(e).log(
					"Failed to store migrated archive path '{}'. Session '{}' will not be migrated to avoid a rollback.",
					archive.getTargetPath(), session.getSessionId());
			throw e;
		}
	}

	private Collection<ExternalAnalysisImportInfoReport> getRawReports(ExternalAnalysisImportSessionIndex sessionIndex,
																	   ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Flattens the infos of every entry returned for the session and keeps raw report paths.
		// Each kept info is cast to ExternalAnalysisImportInfoReport; a ClassCastException would
		// surface in tryProcessSession as a session failure.
		return sessionIndex.getImportInfos(session).values().stream()
				.flatMap(importInfos -> importInfos.getInfos().stream()
						.filter(this::isRawReportPath))
				.map(report -> (ExternalAnalysisImportInfoReport) report)
				.toList();
	}

	/**
	 * Filter with a side effect: each rejected pre-parsed report is logged at error level and left
	 * out of the archive, while the rest of the session still uploads.
	 */
	private boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}
		logger.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. "
						+ "This trigger can only handle raw reports, hence this upload will be ignored. "
						+ "This probably happened because a service implementation pre-parsed the report. "
						+ "Please report this to the Melnevo support if possible.",
				uniformPath);
		return false;
	}

	@Override
	public void close() throws RepositoryException, RescheduleRequestedException {
		// Scheduling runs before errors are thrown, so backends changed by successful sessions are
		// still picked up when other sessions failed.
		scheduleChangeRetrievers(externalStoragesWithChanges);

		throwAggregatedErrorsIfNotEmpty(errorsBySessionId);
	}

	private void scheduleChangeRetrievers(Set<ExternalStorageBackend> externalStoragesWithChanges) {
		for (ExternalStorageBackend externalStorage : externalStoragesWithChanges) {
			// A scheduling failure is logged and neither stops scheduling for the remaining
			// backends nor joins the aggregated error.
			try {
				scheduleChangeRetriever.accept(externalStorage.backendProtocol());
			} catch (StorageException e) {
				logger.atError().withThrowable(e).log(
						"Failed to schedule change retriever for external storage '{}'. "
								+ "Changes may only be available after re-analysis.",
						externalStorage.externalStorageBackendName());
			}
		}
	}

	private static void throwAggregatedErrorsIfNotEmpty(Map<String, Exception> errorsBySessionId)
			throws RepositoryException {
		if (errorsBySessionId.isEmpty()) {
			return;
		}
		// Example: failures for sessions "a" and "b" yield "Failed to upload session(s) [a, b]."
		// in HashMap iteration order, with both exceptions attached as suppressed and no cause
		// set.
		RepositoryException aggregatedException = new RepositoryException(
				"Failed to upload session(s) [%s].".formatted(String.join(", ", errorsBySessionId.keySet())));
		errorsBySessionId.values().forEach(aggregatedException::addSuppressed);
		throw aggregatedException;
	}

	/**
	 * The result of processing a single {@link ExternalAnalysisSessionInfo}. If {@link #exception} is not
	 * {@code null}, it represents a failure during the upload of the session.
	 */
	private record SessionProcessingResult(
			@Nullable ExternalStorageBackend changedExternalStorage,
			@Nullable Exception exception
	) {

		/**
		 * @param changedExternalStorage the external storage whose archives changed with the upload.
		 */
		private static SessionProcessingResult ofSuccessWithChanges(ExternalStorageBackend changedExternalStorage) {
			return new SessionProcessingResult(changedExternalStorage, null);
		}

		private static SessionProcessingResult ofSuccessWithoutChanges() {
			return new SessionProcessingResult(null, null);
		}

		/**
		 * A failure carries no storage, so a failed session never adds a backend for change
		 * retrieval.
		 */
		private static SessionProcessingResult ofFailure(Exception exception) {
			return new SessionProcessingResult(null, exception);
		}

		/**
		 * Success means only that no exception occurred, whether or not a storage changed.
		 */
		public boolean isSuccess() {
			return exception == null;
		}

		/**
		 * Consumes either the {@link #changedExternalStorage} or the {@link #exception} of this instance. If there is an
		 * exception, the {@link #changedExternalStorage} will be ignored, even if present.
		 */
		public void consumeChangedExternalStorageOrError(
				Consumer<ExternalStorageBackend> changedExternalStorageConsumer,
				Consumer<Exception> errorConsumer) {
			if (exception != null) {
				errorConsumer.accept(exception);
				return;
			}

			if (changedExternalStorage != null) {
				changedExternalStorageConsumer.accept(changedExternalStorage);
			}
		}
	}
}
