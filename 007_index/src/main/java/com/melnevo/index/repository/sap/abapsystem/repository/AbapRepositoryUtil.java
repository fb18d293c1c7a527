/*
 * Manages a connector identifier stored in a ".repository-id" file inside a repository directory:
 * it is created once from a cleaned, shortened configuration ID plus a random uppercase suffix,
 * and on later calls it is read back from the file. Also builds local repository directories below
 * the clone directory, formats export zip file names, and runs a remote call that clears a history
 * ID lock and returns its code. The helpers are stateless apart from constants and one public
 * return-code field.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.ClearHistoryIdExecuter;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for ABAP repositories.
 */
public final class AbapRepositoryUtil {

	/**
	 * Maximum length of an export history ID.
	 */
	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;

	/**
	 * The length of the random part of the newly generated connector identifier.
	 */
	private static final int RANDOM_ID_LENGTH = 8;

	/**
	 * A file that contains the connector identifier.
	 */
	private static final String CONNECTOR_IDENTIFIER_FILE = ".repository-id";

	/**
	 * Return code of clearAbapHistoryIdLock that counts as success, set to zero here.
	 */
	public static int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	/**
	 * Create a connector identifier based on the configuration identifier.
	 * Uses a random suffix to minimize the risk of name collisions.
	 */
	private static String createConnectorIdentifier(String configurationId) {
		// Remove all non-alphanumeric characters
		String configuratoinIdPart = configurationId.replaceAll("[^A-Za-z0-9]", "");
		// Length budget: 20 maximum minus 8 random letters minus 1 underscore leaves at most 11
		// characters for the configuration part. For example, "my-config.01" becomes "myconfig01"
		// (10 characters, kept whole), giving "myconfig01_" plus 8 letters, 19 characters in
		// total.
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		// If the configuration ID has no letters or digits, the result is just "_" followed by the
		// random part.
		return StringUtils.truncate(configuratoinIdPart,
				EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1) + "_" + randomPart;
	}

	public static String getOrCreateConnectorIdentifier(File repositoryLocation, String configurationId)
			throws StorageException {
		File repositoryIdentifierFile = new File(repositoryLocation, CONNECTOR_IDENTIFIER_FILE);
		// The file is created only when missing, so repeated calls for the same location return
		// the same identifier instead of a new random one.
		if (!repositoryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repositoryIdentifierFile, configurationId);
		}

		try {
			// The stored content is returned as read, without checking its length or format.
			return FileSystemUtils.readFileUTF8(repositoryIdentifierFile);
		} catch (IOException e) {
			throw new StorageException("Unable to read ABAP repository identifier file " + repositoryIdentifierFile, e);
		}
	}

	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		File repositoryIdentifierFile = new File(repositoryLocation, CONNECTOR_IDENTIFIER_FILE);
		return repositoryIdentifierFile.exists();
	}

	/**
	 * Create and write a new connector identifier file.
	 */
	private static String createNewRepositoryIdentifierFile(File connectorIdentifierFile, String configurationId)
			throws StorageException {
		String id = createConnectorIdentifier(configurationId);
		try {
			FileSystemUtils.writeFileUTF8(connectorIdentifierFile, id);
			return id;
		} catch (IOException e) {
			throw new StorageException("Unable to create ABAP connector identifier file " + connectorIdentifierFile,
					e);
		}
	}

	/**
	 * Builds the repository location directory for the file with the relative {@code subPath} on the local file system.
	 */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
														ServerOptionIndex serverOptionIndex) throws StorageException {
		// Resolves to <clone directory>/sap.abap.system/<configurationId>/<subPath>.
		Path repositoryPath =
				RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex)
						.resolve(Path.of("sap.abap.system", configurationId, subPath));
		try {
			// Canonicalizing can fail with an IOException, which is wrapped in a StorageException,
			// as the other file errors here are.
			return new CanonicalFile(repositoryPath.toFile());
		} catch (IOException e) {
			throw new StorageException("Cannot access repository location at '" + repositoryPath + "'", e);
		}
	}

	public static CanonicalFile buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex) throws StorageException {
		// Path.of ignores empty elements, so the empty sub path yields the configuration's own
		// directory.
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	public static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		// Parts appear in the order history ID, timestamp, then update-mode suffix, e.g.
		// abap_export_<id>_<timestamp>_<suffix>.zip.
		return String.format("abap_export_%s_%s_%s.zip", exportHistoryId,
				AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format(time), updateMode.getZipFileNameSuffix());
	}

	public static int clearAbapHistoryIdLock(String sapConfigurationId, ServerOptionIndex serverOptionIndex,
											 AbapSystemDescription abapSystemDescription) throws StorageException,
			SapSystemCommunicationException {
		ClearHistoryIdExecuter clearHistoryIdExecuter =
				new ClearHistoryIdExecuter(sapConfigurationId, abapSystemDescription, serverOptionIndex);
		// The remote function must run before the return code is read, because getReturnCode
		// reports the result of this call.
		clearHistoryIdExecuter.executeRfcFunction();
		return clearHistoryIdExecuter.getReturnCode();
	}

	private AbapRepositoryUtil() {
		// Throwing here also blocks instantiation through reflection, which the private modifier
		// alone would not.
		throw new UtilsInstantiationNotSupportedException();
	}
}
