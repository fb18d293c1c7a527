package com.melnevo.index;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/** Util class to read version information. */
public class VersionUtil {

	private static final Logger LOGGER = LogManager.getLogger();

	/** @return The full detailed melnevo version. */
	public static String readMelnevoVersionDetails() {
		return "Version " + EMelnevoVersion.CURRENT_VERSION + " (" + getMelnevoVersion() + ")";
	}

	/**
	 * @return The melnevo version from {@code version.txt} or {@code Developer
	 *         Version} if the file does not exist.
	 */
	public static String getMelnevoVersion() {
		return readVersionFile().orElse("Developer Version");
	}

	/** @return The contents from the {@code version.txt} file. */
	private static Optional<String> readVersionFile() {
		// The leading slash makes the lookup absolute from the classpath root rather than relative
		// to this class's package.
		String versionFile = "/version.txt";
		if (!Resource.exists(VersionUtil.class, versionFile)) {
			return Optional.empty();
		}

		try {
			// Trimmed so a trailing newline in the file does not end up inside version strings.
			return Optional.of(Resource.of(VersionUtil.class, versionFile).getContent().trim());
		} catch (ResourceException e) {
			// A file that exists but cannot be read is logged and treated like a missing one, so
			// callers fall back to the developer label.
			LOGGER.error("Unable to read Melnevo version details from file.", e);
			return Optional.empty();
		}
	}
}
