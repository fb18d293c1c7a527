package com.melnevo.index.repository.sap.abapsystem.snc;

import java.io.File;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** Helper functions to manage ABAP SNC for establishing new credentials. */
public class SncUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ABAP_SNC_CREATE_CREDENTIALS_AT_STARTUP_PROPERTY = "com.melnevo.abap.snc.create-credentials-at-startup";
	private static final String ABAP_SNC_CREDENTIALS_USER_PROPERTY = "com.melnevo.abap.snc.credentials-user";
	public static final String SAPGENPSE_EXECUTABLE_NAME = "sapgenpse";

	public static final String SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME = "SECUDIR";
	public static final String SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME = "SNC_LIB";
	private static final Set<String> SAP_CRYPTO_SNC_OS_LIBRARY_NAMES = Set.of("libsapcrypto.so", "sapcrypto.dll");

	/**
	 * Returns whether the system property {@code com.melnevo.abap.snc.create-credentials-at-startup} is set to
	 * true, i.e. whether new SNC credentials should be established at start-up.
	 */
	public static boolean shouldCreateCredentialsAtStartup() {
		// Boolean.getBoolean is true only when the property equals "true" ignoring case; an unset
		// property or any other value yields false.
		return Boolean.getBoolean(ABAP_SNC_CREATE_CREDENTIALS_AT_STARTUP_PROPERTY);
	}

	/**
	 * Reads environment variable named {@link SncUtils#SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME} that should contain the
	 * path to SAP cryptolib path.
	 */
	public static String getSncServiceLibraryFromEnvVar() {
		// Returns null when the variable is not set; validateServiceLibrary reports that case as
		// "not provided".
		return System.getenv(SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME);
	}

	/** By default, {@code melnevo} user will be used. */
	public static String getCredentialsUser() {
		// The system property overrides the default user name when set.
		return System.getProperty(ABAP_SNC_CREDENTIALS_USER_PROPERTY, "melnevo");
	}

	/**
	 * The sapgenpse executable is expected to live next to the SAP cryptolib, that is in the same folder. Returns the
	 * absolute path of the executable in the folder of the given library.
	 */
	public static String getSapgenpseExecutablePath(String sncServiceLibrary) {
		// getParentFile returns null for a bare file name; the File(File, String) constructor then
		// resolves the executable against the working directory.
		File sncLibFolder = new File(sncServiceLibrary).getParentFile();
		String executableName = SAPGENPSE_EXECUTABLE_NAME;
		// Windows executables carry the .exe suffix, so the name must match what the platform
		// actually finds on disk.
		if (SystemUtils.isWindows()) {
			executableName = executableName + ".exe";
		}
		File sapgenpseFile = new File(sncLibFolder, executableName);
		return sapgenpseFile.getAbsolutePath();
	}

	/**
	 * Validates if given path leads to an existing file. If any conditions fail to hold, it returns associated error
	 * message.
	 */
	public static Optional<String> validateSapgenpseExecutablePath(String sapgenpsePath) {
		LOGGER.debug("ABAP SNC: Validating sapgenpse executable path: {}", sapgenpsePath);
		// The error text begins with this label, e.g. "ABAP SNC: sapgenpse executable path /x not
		// found. ".
		return validateSomeFile(sapgenpsePath, "ABAP SNC: sapgenpse executable path");
	}

	/**
	 * When running sapgenpse, it needs the path to a directory containing Personal Security Environment (PSE) files.
	 * This path is read from the SECUDIR environment variable.
	 */
	public static String getSecurityDirectoryFromEnvVar() {
		return System.getenv(SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME);
	}

	/**
	 * Validates if given SECUDIR path leads to an existing directory. If any conditions fail to hold, it returns
	 * associated error message.
	 */
	public static Optional<String> validateSecurityDirectory(String securityDirectory) {
		LOGGER.debug("ABAP SNC: Validating security directory: {}", securityDirectory);
		// A missing SECUDIR is checked first so that new File is never called with null.
		if (securityDirectory == null) {
			return Optional.of(
					"ABAP SNC: Security directory environment variable, " + SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME
							+ ", is not set.");
		}
		File pseFolder = new File(securityDirectory);
		// Existence is checked before isDirectory so the message can tell a missing path apart
		// from one that is a file.
		if (!pseFolder.exists()) {
			return Optional.of("ABAP SNC: Security directory " + securityDirectory + " does not exist. This is expected"
					+ " to contain Personal Security Environment (PSE) files.");
		}

		if (!pseFolder.isDirectory()) {
			return Optional.of("ABAP SNC: Security directory path " + securityDirectory + " is not a folder. A correct"
					+ " path containing Personal Security Environment (PSE) files is needed.");
		}

		return Optional.empty();
	}

	/**
	 * Returns true if {@code serviceLibraryPath} leads to the standard SAP cryptolib (libsapcrypto.so or
	 * sapcrypto.dll). The comparison is done on the library file name and ignores the rest of the path.
	 */
	public static boolean isSapCryptoSncOsLibrary(String serviceLibraryPath) {
		if (StringUtils.isEmpty(serviceLibraryPath)) {
			return false;
		}
		// Separators are normalised first so that a Windows path such as C:\sap\sapcrypto.dll also
		// splits on '/', giving "sapcrypto.dll".
		String normalizedLibraryName = FileSystemUtils.normalizeSeparatorsPlatformIndependently(serviceLibraryPath);
		String libraryName = StringUtils.getLastPart(normalizedLibraryName, '/');
		// The match is exact and case-sensitive, so "SAPCRYPTO.DLL" does not count.
		return SAP_CRYPTO_SNC_OS_LIBRARY_NAMES.contains(libraryName);
	}

	/**
	 * Validate if the provided path leads to a library. If not, return associated error message.
	 */
	public static Optional<String> validateServiceLibrary(String serviceLibrary) {
		LOGGER.debug("ABAP SNC: Validating service library {}", serviceLibrary);
		Optional<String> result = validateSomeFile(serviceLibrary, "ABAP SNC service library path");
		// The hint is appended directly, which relies on every message from validateSomeFile
		// ending in a space.
		return result.map(s -> s + "Ensure that the library exists and its correct path is set preferably in the `"
				+ SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME + "` system environment variable.");
	}

	/**
	 * To avoid code duplication, this check is in its generic form. It needs to be given other info, such as whether
	 * this path is used for sapgenpse executable or SNC library path.
	 */
	public static Optional<String> validateSomeFile(String filePath, String fileInfo) {
		// Null and empty paths both count as not provided.
		if (StringUtils.isEmpty(filePath)) {
			return Optional.of(fileInfo + " is not provided. ");
		}
		// Only the File lookup uses the trimmed path; the error messages show the path as given.
		File someFile = new File(filePath.trim());
		if (!someFile.exists()) {
			return Optional.of(fileInfo + " " + filePath + " not found. ");
		}
		// Rejects directories, so a folder named like the library or executable is not accepted.
		if (!someFile.isFile()) {
			return Optional.of(fileInfo + " " + filePath + " is not a file. ");
		}
		return Optional.empty();
	}

}
