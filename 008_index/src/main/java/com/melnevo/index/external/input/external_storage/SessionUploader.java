/*
 * Uploads committed upload sessions to their external storages and collects the results until it
 * is closed. For each session with a target storage, processSession gathers the session's raw,
 * non-blank reports and uploads them as an archive and then a metadata file. It then deletes the
 * session from the session index and, unless the session is a migration, asks the storage whether
 * its change retriever must run. Storages that need a change retriever and per-session errors
 * build up across calls. close() then schedules one change retriever per collected storage and
 * throws all collected errors as one RepositoryException, so it has to follow the processSession
 * calls.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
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
import org.jspecify.annotations.Nullable;

/**
 * Uploads a set of committed sessions to external storage systems.
 * <p>
 * Keeps track of all external storages which have newly added archives
 * and schedules the change retriever for each of them.
 * <p>
 * {@link #close()} <em>must be called</em> or the change retrievers will not be scheduled.
 * Use in a try-with-resources statement to ensure this.
 */
class SessionUploader implements AutoCloseable {

	private final Logger logger;
	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final MigratedArchivePathsIndex migratedArchivePathsIndex;
	/**
	 * Passed on unopened to each storage's handleChangedPath, so the archive index is opened only
	 * if a storage asks for it.
	 */
	private final SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier;
	private final ProjectConfiguration projectConfiguration;
	/**
	 * Called once per session that has reports, so each upload creates its own client.
	 */
	private final IClientProvider clientProvider;
	/**
	 * Used only in close(), once for each storage in externalStoragesWithChanges.
	 */
	private final ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeRetriever;

	/**
	 * A set, so a storage that many sessions changed gets its change retriever scheduled once, as
	 * far as its equals allows.
	 */
	private final Set<IExternalStorageConfiguration> externalStoragesWithChanges = new HashSet<>();
	/**
	 * Keyed by session id, so a later failure for the same session id replaces the earlier one.
	 */
	private final Map<String, Exception> errorsBySessionId = new HashMap<>();

	public SessionUploader(
			ExternalAnalysisImportSessionIndex sessionIndex, MigratedArchivePathsIndex migratedArchivePathsIndex,
			ProjectConfiguration projectConfiguration,
			SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier, IClientProvider clientProvider,
			ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeRetriever,
			Logger logger) {
		this.sessionIndex = sessionIndex;
		this.migratedArchivePathsIndex = migratedArchivePathsIndex;
		this.projectConfiguration = projectConfiguration;
		this.archiveIndexSupplier = archiveIndexSupplier;
		this.clientProvider = clientProvider;
		this.scheduleChangeRetriever = scheduleChangeRetriever;
		this.logger = logger;
	}

	/**
	 * Uploads the given session to the external storage system.
	 *
	 * @return {@code true} upon success; {@code false} if the upload failed.
	 */
	public boolean processSession(ExternalAnalysisSessionInfo session) {
		Optional<IExternalStorageConfiguration> optionalExternalStorageConfiguration = session.getTargetStorage();
		// A session with no target storage counts as a success; nothing is uploaded and it is not
		// deleted from the index.
		if (optionalExternalStorageConfiguration.isEmpty()) {
			return true;
		}

		// Skipped sessions also count as a success and stay in the session index, because
		// deleteSession is never reached.
		if (session.getRevision().isEmpty() && GitRefUtils.isAnonymousBranchName(session.getCommit().getBranchName())) {
			logger.info("Skipping upload session '{}' for commit '{}' because it references an anonymous branch.",
					session.getSessionId(), session.getCommit());
			return true;
		}

		SessionProcessingResult sessionProcessingResult = tryProcessSession(session,
				optionalExternalStorageConfiguration.get());
		// A failure only records the error; a success adds the storage only when a change
		// retrieval was requested.
		sessionProcessingResult.consumeChangedExternalStorageOrError(externalStoragesWithChanges::add,
				error -> errorsBySessionId.put(session.getSessionId(), error));
		return sessionProcessingResult.isSuccess();
	}

	private SessionProcessingResult tryProcessSession(
			ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage) {
		try {
			logger.debug("Using write commit: {}", session.getCommit());

			// uploadSession throws before deleteSession on any upload error, so a failed session
			// stays in the index for a later retry.
			Optional<String> newUploadedPath = uploadSession(session, externalStorage);
			// This also runs when the session had no usable reports, so such sessions are removed
			// without any upload.
			sessionIndex.deleteSession(session.getSessionId());
			if (newUploadedPath.isEmpty()) {
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}

			// Runs after the session was deleted, so an exception here yields a failure even
			// though the files were stored and the session is gone.
			boolean shouldRetrieveChanges = storeChangedPath(session, externalStorage, newUploadedPath.get());
			if (shouldRetrieveChanges) {
				return SessionProcessingResult.ofSuccessWithChanges(externalStorage);
			} else {
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}
		} catch (Exception e) {
			return SessionProcessingResult.ofFailure(e);
		}
	}

	private boolean storeChangedPath(
			ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage, String newUploadedPath) throws StorageException {
		// Migration sessions never trigger a change retrieval.
		if (session.isMigration()) {
			return false;
		}
		// The storage decides from the new path whether a change retriever run is needed; false
		// only triggers the warning below.
		boolean scheduleChangeRetriever = externalStorage.handleChangedPath(archiveIndexSupplier, newUploadedPath);
		if (!scheduleChangeRetriever) {
			logger.warn("Upload from session '{}' will only be available after next reanalysis.", session.getSessionId());
		}
		return scheduleChangeRetriever;
	}

	private Optional<String> uploadSession(
			ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage) throws RepositoryException, StorageException, ProjectConfigurationException, IOException {

		Collection<ExternalAnalysisImportInfoReport> reports = getRawReports(sessionIndex, session);
		// Returning before createClient means no client is created and nothing is written for a
		// session without raw reports.
		if (reports.isEmpty()) {
			return Optional.empty();
		}

		SimpleArtifactStoreClientBase<?> client = clientProvider.createClient(externalStorage);

		// The archive is stored before the metadata. The metadata is built from the archive, so a
		// failed archive upload also means no metadata file.
		OutgoingExternalStorageArchive archive = storeArchive(
				session, externalStorage, client, reports);

		storeMetadata(session, externalStorage, client, archive);

		// The archive's target path, not the metadata path, is the one passed on to the storage's
		// handleChangedPath.
		return Optional.of(archive.getTargetPath());
	}

	private void storeMetadata(
			ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage, SimpleArtifactStoreClientBase<?> client, OutgoingExternalStorageArchive archive) throws RepositoryException, IOException {
		OutgoingExternalAnalysisSessionMetadata metadata = OutgoingExternalAnalysisSessionMetadata.create(session, archive, projectConfiguration);
		logger.traceEntry("Storing metadata file with {} bytes at '{}'.", metadata.getContentSizeInBytes(),
				metadata.getTargetPath());

		client.putFile(externalStorage.repositoryOrBucketName(), metadata);

		logger.debug("Stored metadata for session {} successfully at '{}'.", session::getSessionId,
				metadata::getTargetPath);
		logger.traceExit("Successfully stored metadata file at '{}'.", metadata.getTargetPath());
	}

	private OutgoingExternalStorageArchive storeArchive(
			ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage, SimpleArtifactStoreClientBase<?> client, Collection<ExternalAnalysisImportInfoReport> reports) throws IOException, StorageException, RepositoryException {
		// The archive's target path is used three times: for the migrated-paths index, for
		// putFile, and as the changed path returned by uploadSession.
		OutgoingExternalStorageArchive archive = new OutgoingExternalStorageArchive(
				session, projectConfiguration.getExternalStorageProjectMappingId(), reports);
		logger.traceEntry("Storing external analysis data archive with {} bytes at '{}'.", archive.getContentSizeInBytes(),
				archive.getTargetPath());

		// A StorageException while recording the migrated path propagates from here, so putFile is
		// never reached and the session fails.
		if (session.isMigration()) {
			storeMigratedPath(session, archive);
		}
		// The archive data is uploaded only after the migrated path was stored.
		client.putFile(externalStorage.repositoryOrBucketName(), archive);

		logger.debug("Stored archive for session {} successfully at '{}'.", session::getSessionId,
				archive::getTargetPath);
		// traceExit returns its argument, so the archive logged here is also the return value.
		return logger.traceExit("Successfully stored external analysis data archive '{}'.", archive);
	}

	/**
	 * Stores the {@code session}'s {@code archive}'s path as migrated in the global {@link MigratedArchivePathsIndex}.
	 * <p>
	 * Logs and rethrows if an exception occurs while accessing the index, which fails the upload of the session.
	 */
	private void storeMigratedPath(ExternalAnalysisSessionInfo session,
								   OutgoingExternalStorageArchive archive) throws StorageException {
		// An already migrated path is only logged; the path is still added again and the archive
		// is uploaded again.
		if (migratedArchivePathsIndex.wasMigrated(archive.getTargetPath())) {
			logger.info("Reuploading '{}' which was already migrated by a previous session or another project.",
					archive.getTargetPath());
		}
		try {
			migratedArchivePathsIndex.addMigratedPath(archive.getTargetPath());
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store migrated archive path '{}'. Session '{}' will not be migrated to avoid a rollback.", archive.getTargetPath(), session.getSessionId());
			throw e;
		}
	}

	private Collection<ExternalAnalysisImportInfoReport> getRawReports(
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Import infos are mapped by some key; only the values are used and null values are
		// skipped. Infos are first reduced to raw report paths, then cast to report infos, then
		// reports with blank data are dropped. An empty result makes uploadSession return early.
		return sessionIndex.getImportInfos(session).values().stream()
				.filter(Objects::nonNull)
				.flatMap(importInfos -> importInfos.getInfos().stream().filter(this::isRawReportPath))
				.map(report -> (ExternalAnalysisImportInfoReport) report)
				.filter(this::filterEmptyReport)
				.toList();
	}

	/**
	 * Filters out blank reports and logs a warning for each of them.
	 */
	private boolean filterEmptyReport(ExternalAnalysisImportInfoReport report) {
		// isBlank also drops reports that hold only whitespace, not just empty ones.
		if (report.getData().isBlank()) {
			logger.warn("Skipping empty report '{}'. Please avoid uploading empty reports, as they add unnecessary processing overhead.", report.getReportUniformPath());
			return false;
		}
		return true;
	}

	private boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		// A pre-parsed report is logged and dropped on its own; the session's other raw reports
		// are still uploaded and the session does not fail.
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}
		logger.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. This trigger can only handle raw reports, hence this upload will be ignored. This probably happened because a service implementation pre-parsed the report. Please report this to the Melnevo support if possible.",
				uniformPath);
		return false;
	}

	@Override
	public void close() throws RepositoryException, RescheduleRequestedException {
		// Scheduling runs before the errors are thrown, so storages changed by successful sessions
		// still get their change retrievers when other sessions failed.
		scheduleChangeRetrievers(externalStoragesWithChanges);
		throwAggregatedErrorsIfNotEmpty(errorsBySessionId);
	}

	private void scheduleChangeRetrievers(Set<IExternalStorageConfiguration> externalStoragesWithChanges) {
		for (IExternalStorageConfiguration externalStorage : externalStoragesWithChanges) {
			try {
				// A scheduling failure is logged and not rethrown, so the remaining storages are
				// still tried and close() does not fail because of it.
				scheduleChangeRetriever.accept(externalStorage);
			} catch (StorageException e) {
				logger.atError().withThrowable(e)
						.log(
								"Failed to schedule change retriever for external storage '{}'. Changes may only be available after re-analysis.",
								externalStorage.id());
			}
		}
	}

	/**
	 * Aggregates the given errors by session id and throws them as a single {@link RepositoryException}.
	 */
	private static void throwAggregatedErrorsIfNotEmpty(
			Map<String, Exception> errorsBySessionId) throws RepositoryException {
		// With no recorded failures, close() completes normally.
		if (errorsBySessionId.isEmpty()) {
			return;
		}
		// For failures in sessions "a" and "b", the message is "Failed to upload session(s) [a,
		// b]." or "[b, a]", because it follows HashMap key order.
		RepositoryException aggregatedException = new RepositoryException(
				"Failed to upload session(s) [%s].".formatted(String.join(", ", errorsBySessionId.keySet())));
		// Each session's original exception is attached as suppressed, so the causes are kept in
		// the one thrown exception.
		errorsBySessionId.values().forEach(aggregatedException::addSuppressed);
		throw aggregatedException;
	}

	/**
	 * Result of processing a session.
	 */
	private record SessionProcessingResult(
			@Nullable IExternalStorageConfiguration changedExternalStorage,
			@Nullable Exception exception
	) {

		/**
		 * Creates a new result that contains the changed external storage configuration. (Success)
		 */
		private static SessionProcessingResult ofSuccessWithChanges(
				IExternalStorageConfiguration changedExternalStorage) {
			return new SessionProcessingResult(changedExternalStorage, null);
		}

		/**
		 * Creates a new result that does not contain any changed external storage configuration. (Success)
		 */
		private static SessionProcessingResult ofSuccessWithoutChanges() {
			return new SessionProcessingResult(null, null);
		}

		/**
		 * Creates a new result that contains the given {@link Exception}. (Failure)
		 */
		private static SessionProcessingResult ofFailure(Exception exception) {
			return new SessionProcessingResult(null, exception);
		}

		/**
		 * Returns whether the processing was successful or not.
		 */
		public boolean isSuccess() {
			// A success with changes and a success without changes both return true; only a set
			// exception means failure.
			return exception == null;
		}

		/**
		 * Consumes either the changed external storage configuration or the exception.
		 */
		public void consumeChangedExternalStorageOrError(
				Consumer<IExternalStorageConfiguration> changedExternalStorageConsumer,
				Consumer<Exception> errorConsumer) {
			// The exception takes precedence and ends the call, so a failure never reports a
			// changed storage.
			if (exception != null) {
				errorConsumer.accept(exception);
				return;
			}

			// A success without changes calls neither consumer.
			if (changedExternalStorage != null) {
				changedExternalStorageConsumer.accept(changedExternalStorage);
			}
		}
	}
}
