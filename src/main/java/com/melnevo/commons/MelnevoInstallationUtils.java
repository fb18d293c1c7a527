package com.melnevo.commons;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Locates the files of a Melnevo installation. The server is started from its installation directory, which
 * holds the configuration files (such as {@code melnevo.properties}) in its {@code config} folder or at its top.
 */
public class MelnevoInstallationUtils {

	/** Name of the folder of the installation that holds the configuration files. */
	private static final String CONFIG_FOLDER_NAME = "config";

	private MelnevoInstallationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the installation directory: the working directory of the server's JVM. */
	public static Optional<Path> getInstallationDirectory() {
		return Optional.of(Path.of(System.getProperty("user.dir")).toAbsolutePath());
	}

	/** Returns the directories searched for configuration files, in the order of their precedence. */
	public static List<Path> getConfigDirectories() {
		Path installationDirectory = getInstallationDirectory().orElseThrow();
		return List.of(installationDirectory.resolve(CONFIG_FOLDER_NAME), installationDirectory);
	}

	/** Returns the configuration file or folder of the given name from the first config directory that has it. */
	public static Optional<File> locateConfigFile(String name) {
		return getConfigDirectories().stream().map(directory -> directory.resolve(name).toFile()).filter(File::exists)
				.findFirst();
	}

	/** Returns the path of the given folder (such as {@code logs}) in the installation directory. */
	public static Path getRootPath(String folderName) {
		return getInstallationDirectory().orElseThrow().resolve(folderName);
	}
}
