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
import java.time.LocalDateTime;
import java.util.List;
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
 * An updater that traverses the file system structure of the Git clone of the ABAP repository and delivers updates to
 * the Melnevo index.
 */
public class AbapRepositoryUpdater {

	/** The name of the temporary working directory. */
	private static final String WORKING_DIR = "working";
	/** The name of the directory containing the repository. */
	private static final String GIT_DIR = "git";
	/** The name of the archive directory where export zip files that were succeessfully imported are archived. */
	public static final String ARCHIVE_DIR = "archive";

	/** The format for the name of the exported zip files. Arguments are mode, history id and timestamp. */
	public static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/** The configuration id this repository is connected to. */
	private final String configurationId;
	/** Option index for determining paths. */
	private final ServerOptionIndex serverOptionIndex;
	/** Reference to the storage of synchronizations. */
	private final AbapMelnevoSyncIndex abapMelnevoSyncIndex;
	/** Indicates whether all updates are delta updates */
	private final boolean isAllDelta;

	/** Static logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** A unique id associated with the history of zip files.*/
	private final String exportHistoryId;
	/** The index layer to get monitors and projects from. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public AbapRepositoryUpdater(String configurationId,
	                             boolean isAllDelta,
								 ServerOptionIndex serverOptionIndex,
								 GlobalStorageSystem globalStorageSystem,
								 IndexLayer indexLayer
								 ) throws StorageException {
		// The history id is read or created once from the repository root and is reused in every
		// zip file name.
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isAllDelta = isAllDelta;
		this.exportHistoryId = AbapRepositoryUtil.getOrCreateConnectorIdentifier(buildRepositoryLocation(""), configurationId);
		abapMelnevoSyncIndex = globalStorageSystem.openGlobalIndex(AbapMelnevoSyncIndex.class);
		this.indexLayer = indexLayer;
	}

	/** Updates the local ABAP repository with the contents of the exported Zip files in the working directory. */
	public UpdateResult updateRepository(SapConnectionStatusPersister repoUpdateStatusReporter) throws StorageException, GitBridgeException {
		// Starts as "nothing updated" so the finally block can cancel the sync if no zip produces
		// a commit.
		UpdateResult lastResult = UpdateResult.nothingUpdated();
		// A sync is registered before importing; the finally block always moves it to updating or
		// canceled.
		String updateId = registerAbapMelnevoSync();

		LOGGER.debug("SAP System: " + configurationId);
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		LOGGER.debug("Repository location: " + repositoryLocation.getCanonicalPath());
		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {

			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			LOGGER.debug("Working directory: " + workingDir.getCanonicalPath());

			FileSystemUtils.ensureDirectoryExists(workingDir);

			// Zips are applied oldest first. Each zip is archived right after import, so a later
			// failure does not reapply it.
			List<CanonicalFile> sortedZips = AbapGitImporterUtils.getSortedExportZips(workingDir);
			for (CanonicalFile oldestZip : sortedZips) {
				UpdateResult result = abapGitImporter.updateRepository(configurationId, oldestZip, repoUpdateStatusReporter);
				archiveZipFile(oldestZip);
				// A result with commits replaces the previous one. A zip without commits only
				// contributes its SAP version, keeping the earlier commit time.
				if (result.isAnyCommitPerformed()) {
					lastResult = result;
				} else {
					if (result.getSapVersion().isPresent()) {
						lastResult = lastResult.withSapVersion(result.getSapVersion().get());
					} // otherwise keep the old result
				}
			}
		} catch (JGitInternalException e) {
			// A lock failure is only logged, leaving lastResult unchanged, so the sync is canceled
			// instead of the update failing.
			handleJGitException(repositoryLocation, e);
		} catch (IOException e) {
			throw new GitBridgeException(e);
		} finally {
			// Runs even on exceptions, so the registered sync never stays open.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}
		return lastResult;
	}

	/** Handles JGit internal exceptions. */
	private void handleJGitException(CanonicalFile repositoryLocation, JGitInternalException e) throws StorageException {
		if (e.getCause() instanceof LockFailedException) {
			LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
					+ " since the Git repository at " + repositoryLocation + " is currently locked. The most"
					+ " likely reason is a second active instance of Melnevo which is accessing the same Git"
					+ " repository location. You may consider to configure the SAP system connection only in one"
					+ " instance or use separate working directories in the two Melnevo instances.", e);
		} else {
			throw createIdentifiableException("Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
		}
	}

	/** Creates the ABAP Git importer. */
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Builds the Git importer with a fixed placeholder mail and a numeric argument of 180;
		// tests override this method.
		return new AbapGitImporter(
				repositoryLocation, "nomail.com", 180, isAllDelta);
	}

	/** Saves the given content to the working directory of the update and returns a file object pointing to it. */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		// Names follow FILENAME_FORMAT with mode, history id and current time, which lets the
		// working zips be sorted.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());
		try {
			CanonicalFile zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	/** Prepends the id of the currently processed sap system config */
	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	/** Creates a {@code StorageException} with a prepended id of the currently processed sap system config */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Builds the path in the ABAP repository by prepending the ABAP repository root. */
	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	/** Archives the given Zip file. */
	private void archiveZipFile(CanonicalFile zipFile) throws StorageException {
		try {
			AbapGitImporterUtils.archiveAbapZip(zipFile, buildRepositoryLocation(ARCHIVE_DIR));
		} catch (GitBridgeException e) {
			throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
		}
	}

	/** Archives the oldest zip from the working directory. */
	protected void archiveOldestZip() throws StorageException {
		try {
			// Only the first zip in sort order is archived; an empty directory does nothing.
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				archiveZipFile(oldestZip.get());
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/** Returns the export history id. */
	public String getExportHistoryId() {
		return exportHistoryId;
	}

	/** Registers a new AbapMelnevoSync for the configuration of this updater
	 *
	 * @return the id of the synchronization
	 * */
	@VisibleForTesting
	protected String registerAbapMelnevoSync() throws StorageException {
		return abapMelnevoSyncIndex.registerAbapMelnevoSync(configurationId);
	}

	/**
	 * Updates all SAP system projects if the update was successful, otherwise sets the corresponding {@link AbapMelnevoSync} to canceled.
	 */
	@VisibleForTesting
	protected void updateSapSystemProjects(String syncId, UpdateResult lastResult, File repositoryLocation) throws StorageException {
		// getCommitTime is only read after a commit, where it is expected to be present.
		if (lastResult.isAnyCommitPerformed()) {
			abapMelnevoSyncIndex.setStateToUpdating(configurationId, syncId,lastResult.getCommitTime().get());
			// Falls back to matching projects by repository location when no project matches the
			// configuration id.
			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);
			if (!anyProjectUpdated) {
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId);
		}
	}

	/** Cancels all running synchronizations for the given configuration. */
	public void cancelSynchronizations() throws StorageException {
		// Locks on the index class so cancellation is not interleaved with other code that
		// synchronizes on the same class.
		synchronized (AbapMelnevoSyncIndex.class) {
			Optional<String> syncId = abapMelnevoSyncIndex.getSynchronizationId(configurationId);
			if (syncId.isPresent()) {
				abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId.get());
			}
		}
	}
}
