package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Clones sessions of a project if it is currently migrating to an external storage. These sessions are saved as
 * migration sessions, which get committed immediately.
 */
public class ContinuousMigrationSessionCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;

	public ContinuousMigrationSessionCreator(IndexLayer indexLayer, InternalProjectId projectId) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/**
	 * Clones the given session for the given internal project if the project is currently migrating. If the project is
	 * not migrating, nothing is done. After successfully cloning the session and updating the status, the external
	 * storing (and migration) is triggered.
	 *
	 * @param session The session to clone. Should be complete and about to commit.
	 */
	public void cloneSessionForStorageMigration(ExternalAnalysisSessionInfo session) throws StorageException {
		// Every return path must call traceExit with this message so entry and exit trace lines
		// pair up.
		var entryMessage = LOGGER.traceEntry("{}", session);
		var externalStorage =
				indexLayer.openGlobalIndex(ExternalStorageMigrationsIndex.class)
						.getMigrationTarget(projectId);
		// Projects that are not migrating are the normal case, so this is logged only at trace
		// level and the session is left untouched.
		if (externalStorage.isEmpty()) {
			LOGGER.trace(
					"No migration target found for '{}'. Session '{}' will not be cloned.",
					projectId,
					session.getSessionId()
			);
			LOGGER.traceExit(entryMessage);
			return;
		}
		// The clone is committed before the status update and the trigger, so the stored migration
		// session already exists when they run.
		var migrationSession = createAndStoreMigrationSession(session, externalStorage.get(), projectId);
		// Throws StorageException if it fails, in which case the committed migration session stays
		// but the store trigger is not scheduled.
		updateSessionStatusForMigration(session, migrationSession, projectId);
		// Scheduled only after cloning and the status update succeeded; it performs the actual
		// storing and migration.
		StoreAnalysisResultsInExternalStorageTrigger.schedule(
				projectId,
				indexLayer,
				"External analysis data is being migrated."
		);
		LOGGER.traceExit(entryMessage);
	}

	private void updateSessionStatusForMigration(
			ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession,
			InternalProjectId internalProjectId
	) throws StorageException {
		new MigrationStatusUpdater(
				LOGGER,
				indexLayer.openProjectIndex(internalProjectId, ExternalAnalysisStatusIndex.class, null)
		).updateStatusForContinuousMigration(
				originalSession,
				migrationSession
		);
	}

	private ExternalAnalysisSessionInfo createAndStoreMigrationSession(
			ExternalAnalysisSessionInfo session,
			IExternalStorageConfiguration externalStorage,
			InternalProjectId internalProjectId
	) throws StorageException {
		var migrationSessionManager =
				ExternalAnalysisImportSessionManager.createMigrationSessionManager(indexLayer, internalProjectId);
		var migrationSession = migrationSessionManager.copySessionForMigration(session, externalStorage);
		// Migration sessions are committed immediately instead of waiting for a separate commit
		// call.
		migrationSessionManager.commitSession(migrationSession.getSessionId());
		return migrationSession;
	}
}
