/*
 * Imports ZIP exports of ABAP code into a per-configuration Git repository and tracks each run in
 * AbapMelnevoSyncIndex. Each configuration has a root location with "working", "git" and "archive"
 * subdirectories, resolved through server options. saveWorkingFile places a new export in the
 * working directory. updateRepository registers a sync, imports the waiting ZIPs in sorted order,
 * archives each one, and finally marks the sync as updating (and refreshes projects) or as
 * cancelled. archiveOldestZip and cancelSynchronizations are used by the importer for recovery and
 * for empty fetches.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Role which handles updating the local repository for the ABAP extractor. It
 * requires a ZIP archive with exported ABAP code and the repository to be
 * setup.
 */
public class AbapRepositoryUpdater {

	/**
	 * Name of the subdirectory under the configuration root. It holds ZIPs waiting to be imported.
	 * GIT_DIR holds the repository, and ARCHIVE_DIR holds processed ZIPs.
	 */
	private static final String WORKING_DIR = "working";

	private static final String GIT_DIR = "git";

	public static final String ARCHIVE_DIR = "archive";

	public static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	private final String configurationId;

	private final ServerOptionIndex serverOptionIndex;

	private final AbapMelnevoSyncIndex abapMelnevoSyncIndex;

	/**
	 * Passed unchanged to every AbapGitImporter this class creates.
	 */
	private final boolean isAllDelta;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Part of every ZIP file name that saveWorkingFile writes. It is resolved once from the
	 * configuration root.
	 */
	private final String exportHistoryId;

	private final IndexLayer indexLayer;

	/**
	 * Constructor. Determines the export history identifier of the configuration
	 * and opens the synchronization index.
	 */
	public AbapRepositoryUpdater(String configurationId, boolean isAllDelta, ServerOptionIndex serverOptionIndex,
			GlobalStorageSystem globalStorageSystem, IndexLayer indexLayer) throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isAllDelta = isAllDelta;
		// The id is read or created under the root location (empty sub-path), so it is shared by
		// every updater built for the same configuration.
		exportHistoryId = AbapRepositoryUtil.getOrCreateConnectorIdentifier(buildRepositoryLocation(""),
				configurationId);
		abapMelnevoSyncIndex = globalStorageSystem.openGlobalIndex(AbapMelnevoSyncIndex.class);
		this.indexLayer = indexLayer;
	}

	/**
	 * Updates the local repository. Imports all Zip files from the working
	 * directory into the local repository and updates the SAP system's projects.
	 */
	public UpdateResult updateRepository(SapConnectionStatusPersister repoUpdateStatusReporter)
			throws StorageException, GitBridgeException {
		UpdateResult lastResult = UpdateResult.nothingUpdated();
		// Registration happens before any import, so the finally block below always has a sync id
		// to mark as updating or cancelled.
		String updateId = registerAbapMelnevoSync();
		LOGGER.debug("SAP System: " + configurationId);
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		LOGGER.debug("Repository location: " + repositoryLocation.getCanonicalPath());
		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			LOGGER.debug("Working directory: " + workingDir.getCanonicalPath());
			FileSystemUtils.ensureDirectoryExists(workingDir);
			// Results are combined in order. For example, with ZIPs A (commit), B (no commit,
			// carries version V) and C (full export, no commit), the final result is A's result
			// with version V and the full-export flag set. An empty directory leaves the result as
			// nothingUpdated.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				UpdateResult result = abapGitImporter.updateRepository(configurationId, zipFile,
						repoUpdateStatusReporter);
				// A ZIP is archived only after its import returns. If an import throws, that ZIP
				// and any later ones stay in the working directory.
				archiveZipFile(zipFile);

				if (result.isAnyCommitPerformed()) {
					lastResult = result;
				} else if (result.getSapVersion().isPresent()) {
					lastResult = lastResult.withSapVersion(result.getSapVersion().get());
				}

				if (result.isFullExportProcessed()) {
					lastResult = lastResult.withFullExportProcessed();
				}
			}
		} catch (JGitInternalException e) {
			// A lock failure only logs a warning. The method then returns whatever was combined
			// before the failure, and project updates still run in finally.
			handleJGitException(repositoryLocation, e);
		} catch (IOException e) {
			throw new GitBridgeException(e);
		} finally {
			// This runs on success and on failure alike. Projects are updated only if some ZIP
			// processed before any error produced a commit. Otherwise the registered sync is
			// cancelled.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}
		return lastResult;
	}

	/**
	 * Handles the provided {@link JGitInternalException}. Only logs a warning if
	 * the repository is locked. Otherwise, an internal exception is thrown.
	 */
	private void handleJGitException(CanonicalFile repositoryLocation, JGitInternalException e)
			throws StorageException {
		if (e.getCause() instanceof LockFailedException) {
			LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
					+ " since the Git repository at " + repositoryLocation
					+ " is currently locked. The most likely reason is a second active instance of Melnevo"
					+ " which is accessing the same Git repository location."
					+ " You may consider to configure the SAP system connection only in one instance"
					+ " or use separate working directories in the two Melnevo instances.", e);
		} else {
			throw createIdentifiableException(
					"Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
		}
	}

	/** Creates the {@link AbapGitImporter}. */
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Overridable so tests can supply their own importer.
		return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta);
	}

	/**
	 * Saves Zip file to working directory. Method `updateRepository` requires a
	 * working file to read in.
	 */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		// The name combines the update mode, the export history id and the current local time. It
		// is written without checking for an existing file of that name.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());
		try {
			CanonicalFile zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			// A write failure is reported with the configuration id prefix and the intended file
			// name.
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	/** Prepends string with the SAP system configuration ID. */
	private String prependConfigurationId(String message) {
		// For example, configuration "S1" turns "Unable to ..." into "S1: Unable to ...".
		return configurationId + ": " + message;
	}

	/**
	 * Helper method that creates a {@link StorageException} for the SAP system with
	 * the given configuration ID.
	 */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Creates or retrieves repository location for repository action. */
	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId,
				subPath, serverOptionIndex);
	}

	/** Archives Zip file. */
	private void archiveZipFile(CanonicalFile zipFile) throws StorageException {
		try {
			AbapGitImporterUtils.archiveAbapZip(zipFile, buildRepositoryLocation(ARCHIVE_DIR));
		} catch (GitBridgeException e) {
			throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
		}
	}

	/** Archives oldest Zip file in working directory. */
	protected void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			// An empty working directory is not an error. Nothing is archived.
			if (oldestZip.isPresent()) {
				archiveZipFile(oldestZip.get());
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/** Gets unique identifier for the configuration. */
	public String getExportHistoryId() {
		return exportHistoryId;
	}

	@VisibleForTesting
	protected String registerAbapMelnevoSync() throws StorageException {
		return abapMelnevoSyncIndex.registerAbapMelnevoSync(configurationId);
	}

	/** Updates the Melnevo projects of the SAP-system. */
	@VisibleForTesting
	protected void updateSapSystemProjects(String syncId, UpdateResult lastResult, File repositoryLocation)
			throws StorageException {
		if (lastResult.isAnyCommitPerformed()) {
			// The commit time must be present whenever a commit was reported, because it is read
			// with get() without a check.
			abapMelnevoSyncIndex.setStateToUpdating(configurationId, syncId, lastResult.getCommitTime().get());
			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);
			if (!anyProjectUpdated) {
				// This is a fallback used when updating by configuration id reports that no
				// project was updated. It retries by repository location.
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			// When no ZIP produced a commit, this sync id is marked cancelled.
			abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId);
		}
	}

	/** Sets the state of all pending synchronizations to canceled. */
	public void cancelSynchronizations() throws StorageException {
		// The lock is the AbapMelnevoSyncIndex class object, shared by every updater in the JVM.
		// The lookup and the cancel therefore cannot interleave with other code that locks on the
		// same class.
		synchronized (AbapMelnevoSyncIndex.class) {
			Optional<String> syncId = abapMelnevoSyncIndex.getSynchronizationId(configurationId);
			if (syncId.isPresent()) {
				abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId.get());
			}
		}
	}
}
