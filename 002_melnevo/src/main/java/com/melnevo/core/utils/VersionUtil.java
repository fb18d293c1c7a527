package com.melnevo.core.utils;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility for obtaining the current Melnevo version. */
public final class VersionUtil {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Provides the Melnevo version information. */
	public static String readMelnevoVersionDetails() {
		// Combines the version enum constant with the contents of the version file, or with
		// "Developer Version" when that file is absent.
		return "Version " + EMelnevoVersion.CURRENT_VERSION + " (" + getMelnevoVersion() + ")";
	}

	/**
	 * Returns the Melnevo version string read from the bundled version file. In case there is no version file found,
	 * i.e. a developer version is currently running, it returns "Developer Version".
	 */
	public static String getMelnevoVersion() {
		return readVersionFile().orElse("Developer Version");
	}

	/**
	 * Reads the content of the generated {@code version.txt} file.
	 */
	private static Optional<String> readVersionFile() {
		// The leading slash makes the lookup relative to the classpath root, not to this class's
		// package.
		String versionFile = "/version.txt";
		if (!Resource.exists(VersionUtil.class, versionFile)) {
			return Optional.empty();
		}
		try {
			// Surrounding whitespace, such as a trailing newline, is trimmed from the file
			// content.
			return Optional.of(Resource.of(VersionUtil.class, versionFile).getContent().trim());
		} catch (ResourceException e) {
			// A read failure is logged and then treated like a missing file, so the caller gets
			// "Developer Version" instead of an exception.
			LOGGER.error("Unable to read Melnevo version details from file.", e);
		}
		return Optional.empty();
	}

	private VersionUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
