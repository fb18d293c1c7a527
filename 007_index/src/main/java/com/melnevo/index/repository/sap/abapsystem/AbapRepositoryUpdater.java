package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.function.BiConsumer;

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
 * Updates an ABAP repository in Git from a Zip archive containing ABAP source code files. Tracks the corresponding
 * processed {@link AbapSystemDescription#exportHistoryId} in an internal directory. Updates the corresponding SAP
 * system projects.
 */
public class AbapRepositoryUpdater {

	/** Directory name for the Zip files waiting to be imported. */
	private static final String WORKING_DIR = "working";

	/** Directory name for the checked out Git repository. */
	private static final String GIT_DIR = "git";

	/** Name of the directory where imported Zip files are archived. */
	public static final String ARCHIVE_DIR = "archive";

	/** Filename format for Zip files in the working folder. */
	/* package */ static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	private final String configurationId;
	private final ServerOptionIndex serverOptionIndex;
	private final AbapMelnevoSyncIndex abapMelnevoSyncIndex;
	private final boolean isAllDelta;
	private final static Logger LOGGER = LogManager.getLogger();

	/** {@link SapSystemDescription#exportHistoryId} */
	private final String exportHistoryId;

	private final IndexLayer indexLayer;

	/**
	 * Constructor.
	 */
	public AbapRepositoryUpdater(String configurationId, boolean isAllDelta, ServerOptionIndex serverOptionIndex,
								 GlobalStorageSystem globalStorageSystem, IndexLayer indexLayer)
			throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isAllDelta = isAllDelta;
		this.exportHistoryId =
				AbapRepositoryUtil.getOrCreateRepositoryIdentifier(buildRepositoryLocation(""), configurationId);
		abapMelnevoSyncIndex = globalStorageSystem.openGlobalIndex(AbapMelnevoSyncIndex.class);
		this.indexLayer = indexLayer;
	}

	/** Updates the Git repository from the processed ABAP ZIP files in working directory. */
	public UpdateResult updateRepository(BiConsumer<ProjectConnectorStatus.EConnectorStatus, String> repoUpdateStatusReporter)
			throws StorageException, GitBridgeException {
		// Starts as "nothing updated", so when no Zip is waiting, or the loop throws before any
		// commit, the finally block cancels the sync instead of marking it as updating.
		UpdateResult lastResult = UpdateResult.nothingUpdated();
		// Registered before any Git work, so every path, including failures, ends in
		// updateSapSystemProjects with this ID and moves it to updating or canceled.
		String updateId = registerAbapMelnevoSync();
		LOGGER.debug("SAP System: " + configurationId);

		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		LOGGER.debug("Repository location: " + repositoryLocation.getCanonicalPath());

		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			LOGGER.debug("Working directory: " + workingDir.getCanonicalPath());
			// The working directory may not exist on the first run, and listing the export Zips
			// needs it.
			FileSystemUtils.ensureDirectoryExists(workingDir);

			// Zips are applied in sorted order, oldest first, so later exports are committed on
			// top of earlier ones.
			for (CanonicalFile zipFile : AbapGitImporterUtils.getSortedExportZips(workingDir)) {
				UpdateResult result = abapGitImporter.updateRepository(configurationId, zipFile,
						repoUpdateStatusReporter);
				// Each Zip is archived right after import, whether or not it produced a commit, so
				// it is never imported twice. If archiving throws, the rest of the Zips stay in
				// the working directory for the next run.
				archiveZipFile(zipFile);
				// Only a run that committed replaces the result, so a trailing Zip with no changes
				// cannot hide an earlier commit. A Zip that only reports an SAP version still adds
				// that version to the last commit result.
				if (result.isAnyCommitPerformed()) {
					lastResult = result;
				} else if (result.getSapVersion().isPresent()) {
					lastResult = lastResult.withSapVersion(result.getSapVersion().get());
				}
			}
		} catch (JGitInternalException e) {
			// A locked repository only logs a warning and this method returns the result collected
			// so far. Any other JGit failure is rethrown as a StorageException.
			handleJGitException(repositoryLocation, e);
		} catch (IOException e) {
			throw new GitBridgeException(e);
		} finally {
			// This runs even when an exception escapes, so the registered sync never stays open.
			// Projects are updated only if some Zip led to a commit.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}
		return lastResult;
	}

	/**
	 * Handles a {@link JGitInternalException}. If the exception represents a locked repository, we do not re-throw
	 * the exception but only log a warning.
	 */
	private void handleJGitException(CanonicalFile repositoryLocation, JGitInternalException e)
			throws StorageException {
		// Only a lock failure inside JGit is tolerated. The cause is checked because JGit wraps
		// the lock error.
		if (e.getCause() instanceof LockFailedException) {
			LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
					+ " since the Git repository at " + repositoryLocation
					+ " is currently locked. The most likely reason is a second active instance of Melnevo which is accessing the same Git repository location. You may consider to configure the SAP system connection only in one instance "
					+ "or use separate working directories in the two Melnevo instances.", e);
			return;
		}

		throw createIdentifiableException("Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
	}

	/** Creates the GitImporter instance from the given location. */
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Overridable so tests can supply their own importer. The boolean passed is the isAllDelta
		// flag given to the constructor.
		return new AbapGitImporter(repositoryLocation, "nomail.com", 180, isAllDelta);
	}

	/** Writes a temporary Zip file to the working directory. */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		// The name carries the update mode and the current time, so the sorted order of the
		// working Zips follows their creation time.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());

		try {
			CanonicalFile zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Returns the location of the given sub-path of the repository directory for this configuration. */
	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	/** Archives the processed Zip file. */
	private void archiveZipFile(CanonicalFile zipFile) throws StorageException {
		try {
			AbapGitImporterUtils.archiveAbapZip(zipFile, buildRepositoryLocation(ARCHIVE_DIR));
		} catch (GitBridgeException e) {
			throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
		}
	}

	/**
	 * Moves only the first Zip in sorted order, the oldest, out of the working directory. It does
	 * nothing when the directory holds no export Zips.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip =
					AbapGitImporterUtils.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				archiveZipFile(oldestZip.get());
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/**
	 * @return the ID identifying the export history of this repository.
	 */
	public String getExportHistoryId() {
		return exportHistoryId;
	}

	/**
	 * Registers a new synchronization for this configuration and returns its ID.
	 */
	@VisibleForTesting
	protected String registerAbapMelnevoSync() throws StorageException {
		return abapMelnevoSyncIndex.registerAbapMelnevoSync(configurationId);
	}

	/**
	 * If any commit was performed, sets the synchronization state to updating and updates the SAP projects related
	 * to this SAP system location. Otherwise marks the synchronization as canceled.
	 */
	@VisibleForTesting
	protected void updateSapSystemProjects(String syncId, UpdateResult lastResult, File repositoryLocation)
			throws StorageException {
		// getCommitTime is read unguarded. This assumes every result that reports a commit also
		// carries a commit time.
		if (lastResult.isAnyCommitPerformed()) {
			abapMelnevoSyncIndex.setStateToUpdating(configurationId, syncId, lastResult.getCommitTime().get());
			// Projects are looked up by configuration ID first. Only if none was updated are they
			// looked up by Git repository location.
			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);
			if (!anyProjectUpdated) {
				// fall back to updating the projects by repository location
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId);
		}
	}

	/** Marks the corresponding synchronization as canceled if there is one */
	public void cancelSynchronizations() throws StorageException {
		// Locks on the index class, so reading the current sync ID and cancelling it happen as one
		// step for callers that lock on the same class.
		synchronized (AbapMelnevoSyncIndex.class) {
			Optional<String> syncId = abapMelnevoSyncIndex.getSynchronizationId(configurationId);
			if (syncId.isPresent()) {
				abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId.get());
			}
		}
	}
}
