package com.melnevo.service;

import java.io.File;
import java.nio.file.Path;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility for finding files inside the Melnevo source checkout during local development; it
 * returns null outside such a checkout.
 */
public class DevFolderLocator {

	/**
	 * Searches the Melnevo Server repository, starting from the current working dir directory of the current java
	 * process. This is useful in local development environments to reference files, such as templates, that are stored
	 * inside Melnevo.
	 *
	 * @return A {@link File} pointing to a dir/file having the given relative name or null, if no such folder could be
	 * found.
	 */
	public static @Nullable File getFileInMelnevoRepository(String relativeFileName) {
		File repositoryRoot = getMelnevoRepositoryRoot();
		if (repositoryRoot != null) {
			return new File(repositoryRoot, relativeFileName);
		}
		return null;
	}

	/** Locates the Melnevo source repository based on the current working directory of the current java process. */
	private static File getMelnevoRepositoryRoot() {
		// An empty path made absolute yields the working directory, so the upward search starts
		// there and ends after the file system root, whose parent is null.
		File parentFolder = new File("").getAbsoluteFile();
		do {
			if (isRepositoryRoot(parentFolder.toPath())) {
				return parentFolder;
			}
			parentFolder = parentFolder.getParentFile();
		} while (parentFolder != null);
		return null;
	}

	/**
	 * Both markers must exist; a folder with only one of them is passed over and the search
	 * continues upward.
	 */
	private static boolean isRepositoryRoot(Path folder) {
		// The repository root contains both an ".idea" and a "server" dir.
		return folder.resolve(".idea").toFile().exists() && folder.resolve("server").toFile().exists();
	}
}
