/*
 * When an upload session arrives for a project that has a migration target in the global
 * migrations index, creates a second session for that external storage backend and commits it
 * straight away. The clone copies the original's partition, message, repository, username, commit
 * and revision. MigrationStatusUpdater then records status steps for both sessions, and the
 * trigger that stores analysis results in external storage is scheduled. Projects without a target
 * are left untouched: no session, no status write and no trigger.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Used to create migration sessions for uploads that arrive while a migration to external storage is ongoing.
 */
public class ContinuousMigrationSessionCreator {
	/**
	 * Also handed to MigrationStatusUpdater, so its logged storage errors appear under this
	 * class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;

	/**
	 * Each instance is bound to one project; every lookup and write below uses this project id.
	 */
	public ContinuousMigrationSessionCreator(IndexLayer indexLayer, InternalProjectId projectId) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/**
	 * Creates and stores a new migration session for continuous migration. Does nothing if the project has no
	 * migration target.
	 */
	public void cloneSessionForStorageMigration(ExternalAnalysisSessionInfo session) throws StorageException {
		// Paired with traceExit on both the early-return path and the normal path.
		EntryMessage entryMessage = LOGGER.traceEntry("{}", session);

		ExternalStorageMigrationsIndex migrationsIndex = indexLayer.openGlobalIndex(ExternalStorageMigrationsIndex.class);
		Optional<ExternalStorageBackend> externalStorage = migrationsIndex.getMigrationTarget(projectId);
		// Returning here happens before any session is created, so nothing is written or scheduled
		// for projects that are not migrating.
		if (externalStorage.isEmpty()) {
			LOGGER.trace("No migration target found for '{}'. Session '{}' will not be cloned.", projectId,
					session.getSessionId());
			LOGGER.traceExit(entryMessage);
			return;
		}

		ExternalAnalysisSessionInfo migrationSession = createAndStoreMigrationSession(session, projectId, externalStorage.get());

		// MigrationStatusUpdater logs storage failures instead of throwing them, so a failed
		// status write does not stop the trigger from being scheduled below.
		updateSessionStatusForMigration(session, migrationSession, projectId);

		// Scheduled only after the clone has been created and committed.
		StoreAnalysisResultsInExternalStorageTrigger.schedule(projectId, indexLayer,
				"External analysis data is being migrated.");

		LOGGER.traceExit(entryMessage);
	}

	private void updateSessionStatusForMigration(ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession, InternalProjectId internalProjectId) throws StorageException {
		MigrationStatusUpdater statusUpdater = new MigrationStatusUpdater(LOGGER,
				indexLayer.openProjectIndex(internalProjectId, ExternalAnalysisStatusIndex.class, null));
		statusUpdater.updateStatusForContinuousMigration(originalSession, migrationSession);
	}

	private ExternalAnalysisSessionInfo createAndStoreMigrationSession(ExternalAnalysisSessionInfo session,
			InternalProjectId internalProjectId, ExternalStorageBackend storageBackend) throws StorageException {
		try {
			ExternalAnalysisImportSessionManager migrationSessionManager =
					ExternalAnalysisImportSessionManager.createMigrationSessionManager(indexLayer, internalProjectId);
			// Absent repository and revision Optionals are passed on as null, and the commit is
			// turned into an unresolved descriptor for the new session.
			ExternalAnalysisSessionInfo migrationSession =
					migrationSessionManager.createSession(new ExternalAnalysisImportSessionManager.SessionCreationParameters(storageBackend,
							session.getPartition(), session.getMessage(), session.getRepository().orElse(null),
							session.getUsername(), session.getCommit().toUnresolvedCommitDescriptor(),
							session.getRevision().orElse(null)));
			// Committed within the same call, so callers never get back an uncommitted migration
			// session.
			migrationSessionManager.commitSession(migrationSession.getSessionId());
			return migrationSession;
		} catch (UploadRejectedException e) {
			// Wrapped so that callers only have to handle StorageException, the single checked
			// exception these methods declare.
			throw new StorageException(e);
		}
	}
}
