/*
 * Keeps the SNC credentials file in the security directory in step with the PSE files there,
 * handing every sapgenpse call to an ISapgenpseRunner. A single shared instance is built once the
 * security directory and the sapgenpse path pass validation. At startup createSNCCredentials uses
 * it to back up any old credentials file and recreate it from all PSE files in name order. A cache
 * of registered PSE paths, lower-cased with forward slashes, is refilled after a successful
 * create, add or remove, or lazily from a listing, and answers isPseRegisteredInCredentials.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Manages the SNC login credentials by calling the <code>sapgenpse</code> executable with the help of an
 * <code>ISapgenpseRunner</code>.
 * <p>
 * Biggest responsibility is to create the SNC credentials file.
 * <p>
 * Reads the OS credentials user name from environment variable, checks if the environment variables for SNC are set,
 * creates the SNC credentials file at startup.
 */
public class SncCredentialsManager {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String CREDENTIALS_FILE_NAME = "cred_v2";

	private static SncCredentialsManager instance;

	/** Runs sapgenpse to add and remove credentials. */
	private final ISapgenpseRunner sapgenpseRunner;
	private final String securityDirectory;

	// Lower-case paths of the PSE files registered in the credentials file. Refreshed whenever a PSE is added or
	// removed.
	private final Set<String> registeredPseFiles = new HashSet<>();

	/**
	 * Later calls return the cached instance and ignore their sncServiceLibrary argument.
	 */
	public static synchronized SncCredentialsManager getInstance(String sncServiceLibrary) throws SncException {
		if (instance == null) {
			instance = createInstance(sncServiceLibrary);
		}
		return instance;
	}

	/**
	 * The security directory is checked before the sapgenpse path; the first failing check's
	 * message becomes the SncException, so nothing is cached.
	 */
	private static synchronized SncCredentialsManager createInstance(String sncServiceLibrary) throws SncException {
		String securityDirectory = SncUtils.getSecurityDirectoryFromEnvVar();
		Optional<String> optValidation = SncUtils.validateSecurityDirectory(securityDirectory);
		if (optValidation.isPresent()) {
			throw new SncException(optValidation.get());
		}

		String sapgenpsePath = SncUtils.getSapgenpseExecutablePath(sncServiceLibrary);
		optValidation = SncUtils.validateSapgenpseExecutablePath(sapgenpsePath);
		if (optValidation.isPresent()) {
			throw new SncException(optValidation.get());
		}

		return new SncCredentialsManager(new SapgenpseRunner(securityDirectory, sapgenpsePath,
				SncUtils.getCredentialsUser()), securityDirectory);
	}

	@VisibleForTesting
	SncCredentialsManager(ISapgenpseRunner sapgenpseRunner, String securityDirectory) {
		this.sapgenpseRunner = sapgenpseRunner;
		this.securityDirectory = securityDirectory;
	}

	/**
	 * Only checks that at least one .pse file exists; createSNCCredentials calls it first, so the
	 * runner never receives an empty list.
	 */
	public void validatePseFiles() throws SncException {
		File pseFolder = new File(securityDirectory);
		List<String> sortedPseFiles = getSortedPseFiles(pseFolder);
		if (sortedPseFiles.isEmpty()) {
			throw new SncException("ABAP SNC: No Personal Security Environment (PSE) files found in "
					+ pseFolder.getAbsolutePath());
		}
	}

	@VisibleForTesting
	static List<String> getSortedPseFiles(File securityDirectory) {
		// The suffix match is case-sensitive, so A.PSE is skipped; File.list returns null when the
		// path is not a directory or an I/O error occurs, which maps to an empty list.
		String[] pseFiles = securityDirectory.list((dir, name) -> name.endsWith(".pse"));
		if (pseFiles == null) {
			return List.of();
		}
		// Natural String order decides the order of the seclogin calls; b.pse and A.pse give
		// [A.pse, b.pse], since upper case sorts first.
		List<String> files = Arrays.stream(pseFiles).sorted().toList();
		LOGGER.debug("ABAP SNC: PSE files inside security directory {} : {}", securityDirectory.getAbsolutePath(),
				files);

		return files;
	}

	public String createCredentials() {
		File securityDirFile = new File(securityDirectory);
		// The old file is moved aside first because sapgenpse with -O builds on an existing
		// credentials file; a failed backup is only logged, and creation still runs.
		backupCredentialsFile(securityDirFile);
		ISapgenpseRunner.ExecutionResult executionResult = sapgenpseRunner
				.createCredentials(getSortedPseFiles(securityDirFile));
		return createResponse(getCredentialsFile(securityDirFile).getAbsolutePath(), executionResult);
	}

	private String createResponse(String credentialsFilePath, ISapgenpseRunner.ExecutionResult result) {
		// Only a zero return code rebuilds the cache, from the error stream where sapgenpse
		// reports each added PSE; on failure the cache keeps its old entries.
		if (result.returnCode() == 0) {
			registerAllAddedPseFiles(result.errorsAndWarnings());
			String successMessage = "ABAP SNC: credentials file " + credentialsFilePath
					+ " has been (re)created. ";
			LOGGER.info(successMessage);
			successMessage += "Detailed output from sapgenpse:\n\n" + result.errorsAndWarnings();
			return successMessage;
		} else {
			String errorMessage = String
					.format("ABAP SNC: sapgenpse could not update credentials file %s\nReturn code: %s\nOutput from sapgenpse: %s\nErrors & Warnings: %s\n",
							credentialsFilePath, result.returnCode(), result.output(), result.errorsAndWarnings());
			LOGGER.error(errorMessage);
			return errorMessage;
		}
	}

	/**
	 * Example: the line Added SSO-credentials for PSE "C:\Sec\A.pse" yields c:/sec/a.pse, which is
	 * the text after the first quote with quotes removed, backslashes turned into slashes, then
	 * trimmed and lower-cased. Matching lines without a quote are skipped.
	 */
	private void registerAllAddedPseFiles(String response) {
		String lineIndicatingPSEAdded = "Added SSO-credentials for PSE";
		registeredPseFiles.clear();
		for (String line : StringUtils.splitLines(response)) {
			line = line.trim();
			if (line.startsWith(lineIndicatingPSEAdded)) {
				int indexOfOpenDoubleQuote = line.indexOf('\"');
				if (indexOfOpenDoubleQuote != -1) {
					String restOfLine = line.substring(indexOfOpenDoubleQuote + 1);
					restOfLine = restOfLine.replace("\"", "").replace("\\", "/").trim();
					restOfLine = restOfLine.toLowerCase();
					registeredPseFiles.add(restOfLine);
				}
			}
		}
	}

	private static File getCredentialsFile(File securityDirectory) {
		return new File(securityDirectory, CREDENTIALS_FILE_NAME);
	}

	@VisibleForTesting
	static String getCredentialsBackupFileName() {
		return CREDENTIALS_FILE_NAME + "_backup";
	}

	@VisibleForTesting
	static void backupCredentialsFile(File securityDirectory) {
		File credentialsFile = getCredentialsFile(securityDirectory);
		if (!credentialsFile.exists()) {
			return;
		}
		try {
			File backupFile = new File(securityDirectory, getCredentialsBackupFileName());
			// Files.move without REPLACE_EXISTING fails if the target exists, so the previous
			// backup is deleted first and only one backup is kept.
			if (backupFile.exists()) {
				Files.delete(backupFile.toPath());
			}
			Files.move(credentialsFile.toPath(), backupFile.toPath());
		} catch (IOException e) {
			LOGGER.warn("ABAP SNC: Could not backup credentials file {}. {}", credentialsFile.getAbsolutePath(), e);
		}
	}

	public String viewCredentials() {
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.viewCredentials();
		// Both streams are returned whatever the return code; parseRegisteredPseFiles scans this
		// combined text.
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	@VisibleForTesting
	static Set<String> parseRegisteredPseFiles(String outputFromSapgenpse) {
		Set<String> pseFiles = new HashSet<>();
		if (StringUtils.isEmpty(outputFromSapgenpse)) {
			return pseFiles;
		}
		for (String line : StringUtils.splitLines(outputFromSapgenpse)) {
			line = line.trim();
			if (line.startsWith("(LPS")) {
				int indexOfRightParenthesis = line.indexOf(')');
				if (indexOfRightParenthesis != -1) {
					String path = line.substring(indexOfRightParenthesis + 3).trim();
					path = path.replace("\\", "/");
					path = path.toLowerCase();
					pseFiles.add(path);
				}
			}
		}
		return pseFiles;
	}

	public boolean isPseRegisteredInCredentials(String connectionId) {
		File pseFolder = new File(securityDirectory);
		// Uses the same normalised form as the cache; security directory /sec and connectionId PRD
		// give /sec/prd.pse.
		String expectedPath = pseFolder.getAbsolutePath().replace("\\", "/") + "/" + connectionId + ".pse";
		expectedPath = expectedPath.toLowerCase();

		// An empty cache triggers a sapgenpse listing, so while nothing is registered, every call
		// lists again.
		if (registeredPseFiles.isEmpty()) {
			String output = viewCredentials();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return registeredPseFiles.contains(expectedPath);
	}

	public String addPseIntoCredentials(String pseFile) throws SncException {
		// The path is checked under securityDirectory, but the runner gets only the bare name,
		// which it resolves against its working directory.
		String pseFilePath = securityDirectory + File.separator + pseFile;
		Optional<String> optValidation = SncUtils.validateSomeFile(pseFilePath, "PSE file");
		if (optValidation.isPresent()) {
			throw new SncException(optValidation.get());
		}
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.addPseIntoCredentials(pseFile);
		// The cache is rebuilt from a fresh listing, not patched, and a failed add leaves it
		// unchanged.
		if (result.returnCode() == 0) {
			String output = viewCredentials();
			registeredPseFiles.clear();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	public String removePseFromCredentials(String pseFile) {
		// Unlike add, the file is not checked before sapgenpse runs; the cache is refreshed only
		// on return code 0.
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.removePseFromCredentials(pseFile);
		if (result.returnCode() == 0) {
			String output = viewCredentials();
			registeredPseFiles.clear();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	/**
	 * Creates the credentials (on the file system), if the environment variable is set and the SNC service library is
	 * the SAP crypto library.
	 * <p>
	 * An existing credentials file is backed up and then created anew (by calling the <code>sapgenpse</code>
	 * executable).
	 */
	public static void createSNCCredentials() {
		if (!SncUtils.shouldCreateCredentialsAtStartup()) {
			return;
		}
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		if (!SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			return;
		}
		Optional<String> optValidation = SncUtils.validateServiceLibrary(serviceLibrary);
		if (optValidation.isPresent()) {
			return;
		}
		try {
			SncCredentialsManager sncCredentialsManager = getInstance(serviceLibrary);
			sncCredentialsManager.validatePseFiles();
			sncCredentialsManager.createCredentials();
		} catch (SncException e) {
			LOGGER.debug(e.getMessage());
		}
	}
}
