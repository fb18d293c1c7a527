package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;

public class CppFileUtils {
	/**
	 * Writes a file to the code directory with the uniformPath as path and converts slashes according to the used
	 * operating system.
	 */
	public static void saveFile(String uniformPath, String fileContent, File codeDirectory) throws IOException {
		// Example: "src/a/b.h" becomes "src\a\b.h" on Windows and stays unchanged elsewhere.
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFileUTF8(targetFile, fileContent);
	}

	/**
	 * Transforms a uniformPath to target file path in the paths system-dependent form.
	 * On non-windows systems, the absolute path of the uniformPath within the given codeDirectory is used.
	 * Spaces are escaped.
	 * <br>
	 * Windows:
	 * A relative path starting with .\ is used.
	 */
	public static String determineTargetFilePathForProcessBuilder(String uniformPath, File codeDirectory) {
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		if (SystemUtils.isWindows()) {
			// On Windows the path is relative to the process working directory, so the process
			// must be started in codeDirectory.
			return ".\\" + systemDependentPath;
		} else {
			// Spaces are backslash-escaped, e.g. "/tmp/my dir/a.c" becomes "/tmp/my\ dir/a.c".
			return targetFile.getAbsolutePath().replace(" ", "\\ ");
		}
	}

	/** Replaces slashes in the uniformPath by File.separatorChar */
	public static String makeOsSpecificPath(String uniformPath) {
		return uniformPath.replace('/', File.separatorChar);
	}
}
