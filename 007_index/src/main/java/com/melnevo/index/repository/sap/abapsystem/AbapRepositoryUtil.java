package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.repository.sap.abapsystem.rfc.ClearHistoryIdExecuter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility functions for working with ABAP repositories on file system level. */
public abstract class AbapRepositoryUtil {

	/** The maximum length of an export history IDs */
	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;

	/** Length of the random part of the repository identifier. */
	private static final int RANDOM_ID_LENGTH = 8;

	/**
	 * Name of file containing {@link SapSystemDescription#exportHistoryId}. Dot-prefix is necessary to make Java treat
	 * this as a hidden file since "hidden" doesn't exist in UNIX filesystems and is always false.
	 */
	private static final String REPOSITORY_IDENTIFIER_FILE = ".repository-id";

	/**
	 * Return code indicating that clearing the ABAP history ID lock was successful.
	 */
	public static int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	/**
	 * The ID is at most 20 characters: up to 11 from the configuration ID, an underscore, and 8
	 * random upper-case letters. For example, "my-sys.01" becomes "mysys01_" followed by 8
	 * letters. If the configuration ID has no letters or digits, the ID starts with the
	 * underscore.
	 */
	private static String createRepositoryIdentifier(String configurationId) {
		// clear all non-alphanumeric characters for readability
		String configuratoinIdPart = configurationId.replaceAll("[^A-Za-z0-9]", "");
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		return StringUtils.truncate(configuratoinIdPart, EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1) + "_"
				+ randomPart;
	}

	/**
	 * Retrieves or creates the {@link SapSystemDescription#exportHistoryId} for a configuration.
	 */
	public static String getOrCreateRepositoryIdentifier(File repositoryLocation, String configurationId)
			throws StorageException {
		File repositoryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		// The first call for a configuration writes a new random ID. Later calls return the stored
		// ID, so the export history ID stays fixed for as long as the file exists.
		if (!repositoryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repositoryIdentifierFile, configurationId);
		} else {
			try {
				// The file content is returned exactly as read. Only the ID text itself is
				// written, with no trailing line break.
				return FileSystemUtils.readFileUTF8(repositoryIdentifierFile);
			} catch (IOException e) {
				throw new StorageException("Unable to read ABAP repository identifier file " + repositoryIdentifierFile,
						e);
			}
		}
	}

	/**
	 * Utility method to check for the existents of the repository identifer file allowing to deduct if this is an
	 * initial update or not.
	 */
	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		File repositoryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		// Callers use the absence of this file to choose the INITIAL update mode.
		return repositoryIdentifierFile.exists();
	}

	private static String createNewRepositoryIdentifierFile(File repositoryIdentifierFile, String configurationId)
			throws StorageException {
		String id = createRepositoryIdentifier(configurationId);
		try {
			FileSystemUtils.writeFileUTF8(repositoryIdentifierFile, id);
			return id;
		} catch (IOException e) {
			throw new StorageException(
					"Unable to create ABAP repostiroy identifier file " + repositoryIdentifierFile, e);
		}
	}

	/** Returns the repository location for the given configuration ID and sub-path. */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
														ServerOptionIndex serverOptionIndex) throws StorageException {
		Path repositoryPath = RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex)
				.resolve(Path.of("sap.abap.system", configurationId, subPath));
		try {
			return new CanonicalFile(repositoryPath.toFile());
		} catch (IOException e) {
			throw new StorageException("Cannot access repository location at '" + repositoryPath + "'", e);
		}
	}

	/** Returns the root repository location for the given configuration ID. */
	public static CanonicalFile buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	/**
	 * Creates the filename for a "processed" zip file.
	 */
	/* package */
	static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		// Takes the first four letters of the enum name, lower-cased, for example FULL becomes
		// "full". This assumes every EUpdateMode name has at least four characters, otherwise
		// substring throws.
		String suffix = updateMode.name().substring(0, 4).toLowerCase();
		return String.format(AbapRepositoryUpdater.FILENAME_FORMAT, exportHistoryId,
				AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}

	/**
	 * Removes the lock in the export history of the SAP system.
	 *
	 * @return result from trying to clear the ABAP history ID lock. This should equal {@link #CLEAR_LOCK_SUCCESS_RETURN_CODE} to indicate
	 * success.
	 */
	public static int clearAbapHistoryIdLock(String sapConfigurationId, ServerOptionIndex serverOptionIndex,
											 AbapSystemDescription abapSystemDescription)
			throws StorageException, SapSystemCommunicationException {
		ClearHistoryIdExecuter clearHistoryIdExecuter =
				new ClearHistoryIdExecuter(sapConfigurationId, abapSystemDescription, serverOptionIndex);
		clearHistoryIdExecuter.executeRfcFunction();
		// The return code is only passed on to the caller. Comparing it with
		// CLEAR_LOCK_SUCCESS_RETURN_CODE is left to the caller.
		return clearHistoryIdExecuter.getReturnCode();
	}
}
