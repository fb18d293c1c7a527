package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import java.io.File;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for ABAP SNC. */
public final class SncUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ABAP_SNC_CREATE_CREDENTIALS_AT_STARTUP_PROPERTY = "com.melnevo.abap.snc.create-credentials-at-startup";
	private static final String ABAP_SNC_CREDENTIALS_USER_PROPERTY = "com.melnevo.abap.snc.credentials-user";
	/** Name of the sapgenpse executable, without the Windows ".exe" suffix. */
	public static final String SAPGENPSE_EXECUTABLE_NAME = "sapgenpse";
	public static final String SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME = "SECUDIR";
	public static final String SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME = "SNC_LIB";

	/** Supported SNC libraries. */
	private static final Set<String> SAP_CRYPTO_SNC_OS_LIBRARY_NAMES = Set.of("libsapcrypto.so", "sapcrypto.dll");

	/**
	 * Check whether the credentials should be automatically created at startup
	 * from the {@value #SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME}
	 * certificates. Returns {@code true} if the system property
	 * {@value #ABAP_SNC_CREATE_CREDENTIALS_AT_STARTUP_PROPERTY} is set to
	 * "true", and {@code false} otherwise.
	 * 
	 * @return {@code true} if the credentials should be automatically created
	 *         at startup, {@code false} otherwise.
	 */
	public static boolean shouldCreateCredentialsAtStartup() {
		// Boolean.getBoolean is true only for the exact value "true" (case-insensitive); an unset
		// or other value yields false.
		return Boolean.getBoolean(ABAP_SNC_CREATE_CREDENTIALS_AT_STARTUP_PROPERTY);
	}

	/**
	 * See {@value #SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME} environment variable
	 * in the SAP docs.
	 */
	public static String getSncServiceLibraryFromEnvVar() {
		// Returns null when SNC_LIB is not set; validateServiceLibrary reports that as "not
		// provided".
		return System.getenv(SNC_LIBRARY_ENVIRONMENT_VARIABLE_NAME);
	}

	/**
	 * Gets the user that should contain all credentials used for SNC.
	 * Configurable by setting the system property
	 * {@value #ABAP_SNC_CREDENTIALS_USER_PROPERTY}.
	 * 
	 * @return the configured user, by default "melnevo".
	 */
	public static String getCredentialsUser() {
		// The fallback "melnevo" applies only when the property is absent, not when it is set to
		// an empty string.
		return System.getProperty(ABAP_SNC_CREDENTIALS_USER_PROPERTY, "melnevo");
	}

	/**
	 * Get the default path where the executable shall reside. It currently
	 * assumes that it sits in the same folder as the SNC service library.
	 * 
	 * @param sncServiceLibrary Path to the SNC OS service on the system.
	 * @return The default path.
	 */
	public static String getSapgenpseExecutablePath(String sncServiceLibrary) {
		// getParentFile is null for a bare file name, so the executable is then resolved against
		// the working directory. A null library path throws a NullPointerException here.
		File sncLibFolder = new File(sncServiceLibrary).getParentFile();
		String executableName = SAPGENPSE_EXECUTABLE_NAME;
		// The ".exe" suffix is added only on Windows, so the same constant serves every platform.
		if (SystemUtils.isWindows()) {
			executableName = SAPGENPSE_EXECUTABLE_NAME + ".exe";
		}
		File sapgenpseFile = new File(sncLibFolder, executableName);
		return sapgenpseFile.getAbsolutePath();
	}

	/**
	 * Returns an error message if the path is empty, missing or not a regular file, and empty when
	 * it is valid.
	 */
	public static Optional<String> validateSapgenpseExecutablePath(String sapgenpsePath) {
		LOGGER.debug("ABAP SNC: Validating sapgenpse executable path: {}", sapgenpsePath);
		return validateSomeFile(sapgenpsePath, "ABAP SNC: sapgenpse executable path");
	}

	/**
	 * See {@value #SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME} environment
	 * variable in the SAP docs.
	 */
	public static String getSecurityDirectoryFromEnvVar() {
		// Returns null when SECUDIR is not set; validateSecurityDirectory turns that into an error
		// message.
		return System.getenv(SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME);
	}

	/**
	 * Validate that the given security directory exist and it is indeed a
	 * folder, so it can contain the necessary PSEs.
	 * 
	 * @param securityDirectory The security directory to be validated.
	 * @return Empty if path exists and is a folder, an Optional with the error
	 *         message if path does not exist or it is not a folder.
	 */
	public static Optional<String> validateSecurityDirectory(String securityDirectory) {
		LOGGER.debug("ABAP SNC: Validating security directory: {}", securityDirectory);
		// A null check comes first because new File(null) would throw.
		if (securityDirectory == null) {
			return Optional
					.of("ABAP SNC: Security directory environment variable, " + SECURITY_DIRECTORY_ENVIRONMENT_VARIABLE_NAME + ", is not set.");
		}
		File pseFolder = new File(securityDirectory);
		if (!pseFolder.exists()) {
			return Optional.of("ABAP SNC: Security directory " + securityDirectory
					+ " does not exist. This is expected to contain Personal Security Environment (PSE) files.");
		} else if (!pseFolder.isDirectory()) {
			return Optional.of("ABAP SNC: Security directory path " + securityDirectory
					+ " is not a folder. A correct path containing Personal Security Environment (PSE) files is needed.");
		}
		return Optional.empty();
	}

	/** Is supported SapCrypto SNC OS library */
	public static boolean isSapCryptoSncOsLibrary(String serviceLibraryPath) {
		// A null or empty path is never a SapCrypto library.
		if (StringUtils.isEmpty(serviceLibraryPath)) {
			return false;
		}
		// Separators are normalized to '/' first, so Windows and Unix paths both reduce to the
		// bare file name. For example, "C:\sec\sapcrypto.dll" gives "sapcrypto.dll".
		String normalizedLibraryName = FileSystemUtils.normalizeSeparatorsPlatformIndependently(serviceLibraryPath);
		String libraryName = StringUtils.getLastPart(normalizedLibraryName, '/');
		// The comparison is exact and case-sensitive, so "SAPCRYPTO.DLL" is not accepted.
		return SAP_CRYPTO_SNC_OS_LIBRARY_NAMES.contains(libraryName);
	}

	/** Validates provided SNC OS library. */
	public static Optional<String> validateServiceLibrary(String serviceLibrary) {
		LOGGER.debug("ABAP SNC: Validating service library {}", serviceLibrary);
		Optional<String> result = validateSomeFile(serviceLibrary, "ABAP SNC service library path");
		// Every message from validateSomeFile ends with a space, so this hint can be appended
		// directly.
		return result.map(s -> s
				+ "Ensure that the library exists and its correct path is set preferably in the `SNC_LIB` system environment variable.");
	}

	/**
	 * Validates that the file at given path exist and it is indeed a file.
	 * 
	 * @param fileInfo A description of the file that is being validated, e.g.
	 *                 "ABAP SNC service library path"
	 */
	public static Optional<String> validateSomeFile(String filePath, String fileInfo) {
		// A null or empty path is reported as missing. A path of only whitespace passes this check
		// and is then trimmed to an empty path below.
		if (StringUtils.isEmpty(filePath)) {
			return Optional.of(fileInfo + " is not provided. ");
		}

		// Only the existence check uses the trimmed path; the messages show the path as given.
		File someFile = new File(filePath.trim());
		if (!someFile.exists()) {
			return Optional.of(fileInfo + " " + filePath + " not found. ");
		} else if (!someFile.isFile()) {
			return Optional.of(fileInfo + " " + filePath + " is not a file. ");
		}
		return Optional.empty();
	}

	private SncUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
