package com.melnevo.index.repository.sap.abapsystem.snc;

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
 * Keeps a cache of registered PSE paths, normalized to forward slashes and lower case so that
 * comparisons ignore case and separator style.
 */
public class SncCredentialsManager {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String CREDENTIALS_FILE_NAME = "cred_v2";
	/**
	 * The cached set is not synchronized, and only getInstance is guarded.
	 */
	private static SncCredentialsManager instance;


	private final ISapgenpseRunner sapgenpseRunner;
	private final String securityDirectory;

	/**
	 * An empty set means unknown, and isPseRegisteredInCredentials then reloads it from sapgenpse.
	 */
	private final Set<String> registeredPseFiles = new HashSet<>();

	/**
	 * Returns the singleton instance, creating it on first use.
	 *
	 * @throws SncException if the security directory or the sapgenpse executable is not valid.
	 */
	public synchronized static SncCredentialsManager getInstance(String sncServiceLibrary) throws SncException {
		if (instance == null) {
			// The service library given on the first call fixes the sapgenpse path; later
			// arguments are ignored.
			instance = createInstance(sncServiceLibrary);
		}
		return instance;
	}

	/**
	 * Creates an instance of {@link SncCredentialsManager} that will be used to interact with the sapgenpse
	 * executable.
	 * @return An instance of {@link SncCredentialsManager}.
	 * @throws SncException if the security directory or the sapgenpse executable is not valid.
	 */
	private synchronized static SncCredentialsManager createInstance(String sncServiceLibrary) throws SncException {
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

		return new SncCredentialsManager(new SapgenpseRunner(securityDirectory, sapgenpsePath, SncUtils.getCredentialsUser()),
				securityDirectory);
	}

	@VisibleForTesting
	SncCredentialsManager(ISapgenpseRunner sapgenpseRunner, String securityDirectory) {
		this.sapgenpseRunner = sapgenpseRunner;
		this.securityDirectory = securityDirectory;
	}

	/**
	 * Validates that PSE files are present in the security directory.
	 *
	 * @throws SncException if given security directory path does not exist or points to a non-directory file or there
	 * is no file with ending of `.pse`.
	 */
	public void validatePseFiles() throws SncException {
		File pseFolder = new File(securityDirectory);
		List<String> sortedPseFiles = getSortedPseFiles(pseFolder);
		if (sortedPseFiles.isEmpty()) {
			throw new SncException(
					"ABAP SNC: No Personal Security Environment (PSE) files found in " + pseFolder.getAbsolutePath());
		}
	}

	/**
	 * @return A sorted list of all `.pse` files inside the given directory, sorted alphabetically.
	 */
	@VisibleForTesting
	static List<String> getSortedPseFiles(File securityDirectory) {
		// list returns null if the directory is missing or unreadable, so the result is then
		// empty.
		String[] pseFiles = securityDirectory.list((dir, name) -> name.endsWith(".pse"));
		if (pseFiles == null) {
			return List.of();
		}
		// Sorting makes the seclogin order, and with it the credentials content, reproducible.
		List<String> files = Arrays.stream(pseFiles).sorted().toList();
		LOGGER.debug("ABAP SNC: PSE files inside security directory {} : {}", securityDirectory.getAbsolutePath(),
				files);
		return files;
	}

	/**
	 * Creates (overwrites) the credentials for all the PSE files inside the security directory.
	 *
	 * @return a response message about result of the credentials creation.
	 */
	public String createCredentials() {
		File securityDirFile = new File(securityDirectory);
		// The old file is moved away before creation, so seclogin writes a new file instead of
		// adding to the old one.
		backupCredentialsFile(securityDirFile);
		ISapgenpseRunner.ExecutionResult executionResult =
				sapgenpseRunner.createCredentials(getSortedPseFiles(securityDirFile));
		return createResponse(getCredentialsFile(securityDirFile).getAbsolutePath(), executionResult);
	}

	/**
	 * Processes the result of a sapgenpse call by logging errors and warnings in case of unexpected behaviour and/or
	 * making note of created credentials.
	 *
	 * @param credentialsFilePath The path to the credentials file
	 * @param result              The execution result of the sapgenpse call
	 * @return A response message that is either a success message containing the detailed output from sapgenpse or
	 * a failure message containing return code, output, and error and warnings from the sapgenpse call.
	 */
	private String createResponse(String credentialsFilePath, ISapgenpseRunner.ExecutionResult result) {
		if (result.returnCode() == 0) {
			// sapgenpse reports the added PSEs on the error stream, so the cache is filled from
			// there.
			registerAllAddedPseFiles(result.errorsAndWarnings());
			String successMessage = "ABAP SNC: credentials file " + credentialsFilePath + " has been (re)created. ";
			LOGGER.info(successMessage);
			successMessage += "Detailed output from sapgenpse:\n\n" + result.errorsAndWarnings();
			return successMessage;
		}
		String errorMessage = String.format("""
				ABAP SNC: sapgenpse could not update credentials file %s
				Return code: %s
				Output from sapgenpse: %s
				Errors & Warnings: %s
				""", credentialsFilePath, result.returnCode(), result.output(), result.errorsAndWarnings());
		LOGGER.error(errorMessage);
		return errorMessage;
	}

	/**
	 * Adds all added PSE files from a successful sapgenpse addition of PSE files to credentials into the internal
	 * set of registeredPseFiles. This overwrites registered PSE files with the newly created credentials instead of
	 * merging them.
	 *
	 * @param response All messages from the sapgenpse call.
	 */
	private void registerAllAddedPseFiles(String response) {
		String lineIndicatingPSEAdded = "Added SSO-credentials for PSE";
		// Cleared even when no line matches, so a success without any recognizable line leaves the
		// cache empty, and the next lookup then queries sapgenpse again.
		registeredPseFiles.clear();
		for (String line : StringUtils.splitLines(response)) {
			line = line.trim();
			if (line.startsWith(lineIndicatingPSEAdded)) {
				int indexOfOpenDoubleQuote = line.indexOf('"');
				if (indexOfOpenDoubleQuote == -1) {
					continue;
				}
				// Example: Added SSO-credentials for PSE "C:\sec\A.pse" gives c:/sec/a.pse.
				String restOfLine = line.substring(indexOfOpenDoubleQuote + 1);
				restOfLine = restOfLine.replace("\"", "").
						replace("\\", "/").
						trim();
				restOfLine = restOfLine.toLowerCase();
				registeredPseFiles.add(restOfLine);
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

	/**
	 * Backs up {@link #getCredentialsFile(File)} to {@link #CREDENTIALS_FILE_NAME}+"_backup" filename.
	 * If the file does not exist, nothing is done. If the backup fails with an {@link IOException}, a warning is
	 * logged.
	 */
	@VisibleForTesting
	static void backupCredentialsFile(File securityDirectory) {
		File credentialsFile = getCredentialsFile(securityDirectory);
		if (!credentialsFile.exists()) {
			return;
		}

		try {
			File backupFile = new File(securityDirectory, getCredentialsBackupFileName());
			if (backupFile.exists()) {
				// An old backup is deleted first because Files.move without options fails if the
				// target exists.
				Files.delete(backupFile.toPath());
			}
			Files.move(credentialsFile.toPath(), backupFile.toPath());
		} catch (IOException e) {
			// A failed backup is only logged, so creation can then go on over the existing file.
			LOGGER.warn("ABAP SNC: Could not backup credentials file {}. {}", credentialsFile.getAbsolutePath(), e);
		}
	}

	public String viewCredentials() {
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.viewCredentials();
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	/**
	 * Reads the output of "sapgenpse seclogin -l". Parses only lines that start with "(LPS" and takes the path to the
	 * PSE file that follows two characters after the closing parenthesis.
	 */
	@VisibleForTesting
	static Set<String> parseRegisteredPseFiles(String outputFromSapgenpse) {
		Set<String> pseFiles = new HashSet<>();
		if (StringUtils.isEmpty(outputFromSapgenpse)) {
			return pseFiles;
		}

		for (String line : StringUtils.splitLines(outputFromSapgenpse)) {
			line = line.trim();
			if (!line.startsWith("(LPS")) {
				continue;
			}

			// Extract an absolute path to the PSE file
			int indexOfRightParenthesis = line.indexOf(')');
			if (indexOfRightParenthesis == -1) {
				continue;
			}
			// Skips the parenthesis and the two characters after it; a line shorter than that
			// throws StringIndexOutOfBoundsException.
			String path = line.substring(indexOfRightParenthesis + 3).trim();
			path = path.replace("\\", "/");
			path = path.toLowerCase();
			pseFiles.add(path);
		}
		return pseFiles;
	}

	/**
	 * Checks if the PSE file for the given configuration is registered.
	 * @return {@code True} if the given PSE is registered inside credentials, {@code False} otherwise.
	 */
	public boolean isPseRegisteredInCredentials(String connectionId) {
		File pseFolder = new File(securityDirectory);
		// Built the same way as the cached entries, so the two can be compared; for example,
		// C:\sec with connection abc gives c:/sec/abc.pse.
		String expectedPath = pseFolder.getAbsolutePath().
				replace("\\", "/") +
				"/" + connectionId + ".pse";
		expectedPath = expectedPath.toLowerCase();
		if (registeredPseFiles.isEmpty()) {
			String output = viewCredentials();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return registeredPseFiles.contains(expectedPath);
	}

	public String addPseIntoCredentials(String pseFile) throws SncException {
		// The file is checked under the security directory, but sapgenpse receives the bare name,
		// which resolves against its working directory, the same directory.
		String pseFilePath = securityDirectory + File.separator + pseFile;
		Optional<String> optValidation = SncUtils.validateSomeFile(pseFilePath, "PSE file");
		if (optValidation.isPresent()) {
			throw new SncException(optValidation.get());
		}
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.addPseIntoCredentials(pseFile);
		if (result.returnCode() == 0) {
			// After a success the cache is reloaded from the listing, since the add output is not
			// parsed.
			String output = viewCredentials();
			registeredPseFiles.clear();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	public String removePseFromCredentials(String pseFile) {
		ISapgenpseRunner.ExecutionResult result = sapgenpseRunner.removePseFromCredentials(pseFile);
		if (result.returnCode() == 0) {
			String output = viewCredentials();
			registeredPseFiles.clear();
			registeredPseFiles.addAll(parseRegisteredPseFiles(output));
		}
		return result.errorsAndWarnings() + "\n" + result.output();
	}

	/**
	 * Creates the SNC credentials file at startup, if credentials creation at startup is enabled and the SNC service
	 * library is the SAP crypto library. Otherwise, neither validation nor credentials creation is done.
	 */
	public static void createSNCCredentials() {
		// Each check that does not apply returns quietly; only validation failures are logged as
		// errors.
		if (!SncUtils.shouldCreateCredentialsAtStartup()) {
			return;
		}
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		if (!SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			return;
		}

		Optional<String> optValidation = SncUtils.validateServiceLibrary(serviceLibrary);
		if (optValidation.isPresent()) {
			LOGGER.error(optValidation.get());
			return;
		}

		try {
			SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
			// Validation comes first because creating credentials with no PSE files would fail
			// inside the runner.
			sncCredentialsManager.validatePseFiles();
			sncCredentialsManager.createCredentials();
		} catch (SncException e) {
			LOGGER.error(e.getMessage());
		}
	}
}
