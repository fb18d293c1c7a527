package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Contains reusable utils for handling C++ files. */
public final class CppFileUtils {
	/** Creates a file for the given content and uniform path in the given directory. */
	public static void saveFile(String uniformPath, String fileContent, File codeDirectory)
			throws IOException {
		// Uniform paths always use '/', so they are converted before being resolved against the
		// directory. For example, "src/a.h" becomes "src\a.h" on Windows.
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFileUTF8(targetFile, fileContent);
	}

	/** Determines the path where the file should be stored. */
	public static String determineTargetFilePath(String uniformPath, File codeDirectory) {
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		// On Windows a path relative to the working directory is returned instead of an absolute
		// one. The codeDirectory argument is then not used.
		if (SystemUtils.isWindows()) {
			return ".\\" + systemDependentPath;
		}
		File targetFile = new File(codeDirectory, systemDependentPath);
		return targetFile.getAbsolutePath();
	}

	/** Converts a path that contains unix style path separators to a valid path for the current OS. */
	public static String makeOsSpecificPath(String uniformPath) {
		return uniformPath.replace('/', File.separatorChar);
	}

	/**
	 * Converts a path that might contain OS-specific separators to a path that only contains normal forward slashes.
	 */
	public static String makeUnixPath(String uniformPath) {
		return uniformPath.replace(File.separatorChar, '/');
	}

	/**
	 * This is a static utility class, so instantiation is rejected.
	 */
	private CppFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
