package com.melnevo.core.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Factory component that gives out temp files and directories within a single base directory created below the given
 * parent directory.
 */
public class TempFileFactory {
	/** Parent path to use to create temporary directories. */
	private final File parentDirectory;

	/** Temporary directory to use for storing store files. */
	private CanonicalFile tmpBaseDir;

	/** Counter to ensure uniqueness of temporary files. */
	private final AtomicInteger tempFileCounter = new AtomicInteger(0);

	/**
	 * @param parentDirectory The parent directory in which temporary files will be created.
	 */
	public TempFileFactory(File parentDirectory) {
		this.parentDirectory = parentDirectory;
	}

	/**
	 * Returns a temporary file path (without creating the actual file).
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		try {
			return createUniqueFile(getOrCreateBaseDirectory(), prefix, suffix);
		} catch (IOException e) {
			throw new AssertionError("Could not create temp file: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates or returns the base directory for temporary files. There is only one of these for all threads.
	 *
	 * @throws java.io.IOException if the directory is not writable or there was a problem creating it.
	 */
	public synchronized CanonicalFile getOrCreateBaseDirectory() throws IOException {
		// Created lazily once; later calls return the cached directory even if it was deleted
		// meanwhile.
		if (tmpBaseDir != null) {
			return tmpBaseDir;
		}

		FileSystemUtils.ensureDirectoryExists(parentDirectory);

		if (!parentDirectory.canWrite()) {
			throw new IOException("Temporary directory " + parentDirectory + " is not writable!");
		}

		// Shares the counter with the file names, so counter values are spread across the base
		// directory and its files.
		CanonicalFile baseDir = createUniqueFile(parentDirectory, "cq_", "_tmp");
		FileSystemUtils.ensureDirectoryExists(baseDir);

		tmpBaseDir = baseDir;

		return baseDir;
	}

	/** Creates a unique file with the given prefix and suffix in the base dir */
	private CanonicalFile createUniqueFile(File baseDir, String prefix, String suffix) throws IOException {
		File result;
		do {
			// Skips names that already exist, but only checks at this moment; the file itself is
			// not created.
			result = new File(baseDir, prefix + tempFileCounter.getAndIncrement() + suffix);
		} while (result.exists());

		return new CanonicalFile(result);
	}

	/** Returns the temporary base directory, creating it if needed. */
	public CanonicalFile getTemporaryDirectory() {
		try {
			return getOrCreateBaseDirectory();
		} catch (IOException e) {
			throw new AssertionError("Could not create a temporary directory in " + parentDirectory + ": "
					+ e.getMessage(), e);
		}
	}
}
