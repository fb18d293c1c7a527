/*
 * Converts file paths between Windows form and the form seen inside WSL, and holds the command
 * pieces for running semgrep through WSL. Windows paths get forward slashes and an /mnt/ drive
 * prefix. The reverse conversion restores an upper-case drive letter but keeps forward slashes, so
 * the result is neither the original Windows path nor a WSL path.
 */
package com.melnevo.index.findings.semgrep;

import com.melnevo.core.config.MelnevoSystemProperties;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.system.SystemUtils;

class SemgrepWslUtils {

	private static final String WINDOWS_PATH_SEPARATOR = "\\";
	private static final String WSL_PATH_SEPARATOR = "/";
	/**
	 * Matches only a path that starts with a letter, a colon and a backslash, such as C:\x. A path
	 * like C:/x is not matched, so it keeps its drive form.
	 */
	private static final Predicate<String> WINDOWS_DRIVE_PATH = Pattern.compile("^[A-Za-z]:\\\\").asPredicate();
	private static final String WSL_MOUNT_PREFIX = "/mnt/";

	public static final String WSL_EXECUTABLE = "wsl";
	public static final String WSL_SEMGREP_EXECUTABLE = MelnevoSystemProperties.SEMGREP_WSL_EXECUTABLE_INSTALL_PATH
			.getValue();
	public static final List<String> WSL_EXECUTABLE_ARGS = List.of("--exec");

	public static boolean isWindows() {
		return SystemUtils.isWindows();
	}

	public static String convertWindowsToWslPath(String windowsPath) {
		String linuxPath = windowsPath.replace(WINDOWS_PATH_SEPARATOR, WSL_PATH_SEPARATOR);
		if (WINDOWS_DRIVE_PATH.test(windowsPath)) {
			// convert `C:/users/john/document.txt` to `/mnt/c/users/john/document.txt`
			linuxPath = WSL_MOUNT_PREFIX + linuxPath.substring(0, 1).toLowerCase() + linuxPath.substring(2);
		}
		return linuxPath;
	}

	public static String convertWslToUniformPath(String wslPath) {
		// The length check requires at least one character after the drive letter. For example,
		// /mnt/d/src becomes D:/src, because the slash after the letter is skipped by the +2
		// offset.
		if (wslPath.startsWith(WSL_MOUNT_PREFIX) && wslPath.length() > WSL_MOUNT_PREFIX.length() + 1) {
			String driveLetter = wslPath.substring(WSL_MOUNT_PREFIX.length(), WSL_MOUNT_PREFIX.length() + 1).toUpperCase();
			return driveLetter + ":/" + wslPath.substring(WSL_MOUNT_PREFIX.length() + 2);
		}
		return wslPath;
	}
}
