package com.melnevo.index.findings;

import com.melnevo.core.utils.TempFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Has the responsibility to write files to the disk, create directories if
 * needed and obtain their path and return their path.
 * Windows long paths are supported for the files.
 */
public class FileToDiskWriter {

	private final TempFileFactory tempFileFactory;

	private CanonicalFile tempDirectory;

	/**
	 * @param tempFileFactory
	 *            The factory to obtain a new temporary file.
	 */
	public FileToDiskWriter(TempFileFactory tempFileFactory) {
		this.tempFileFactory = tempFileFactory;
	}

	/**
	 * Writes the files to the local disk, using a temporary folder.
	 * 
	 * @param uniformPathsAndContents
	 *            the content to write, where "first" is the uniform path, and
	 *            "second" is the content.
	 * @return the filenames of the created files, including the path. These are
	 *         complete paths, so the Windows long filename workaround is already
	 *         applied.
	 */
	public List<String> writeFilesToTemporaryLocation(PairList<String, String> uniformPathsAndContents)
			throws IOException {
		List<String> filenames = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndContents.size(); i++) {
			String filename = writeTempFileUTF8(uniformPathsAndContents.getFirst(i),
					uniformPathsAndContents.getSecond(i));
			filenames.add(filename);
		}
		return filenames;
	}

	private String writeTempFileUTF8(String uniformPath, String text) throws IOException {
		File file = getTempFileName(uniformPath);
		FileSystemUtils.writeFileUTF8(file, text);
		// The canonical path is returned so the Windows prefix is applied to an absolute,
		// normalized path.
		String filename = file.getCanonicalPath();
		if (SystemUtils.isWindows()) {
			filename = prefixPathWithWin32LongFileWorkaround(filename);
		}
		return filename;
	}

	/**
	 * Windows workaround for long files: prefixes a path with "\\?\" if it is
	 * longer than 259 characters and starts with a drive letter, so that it can
	 * exceed the Windows MAX_PATH limitation of 260 characters.
	 *
	 * @param path
	 *            filename with full path (canonical path)
	 *
	 * @return the full filename, prefixed with the string for the workaround if
	 *         the path is long enough. For any short filenames, the filename is
	 *         not modified.
	 */
	@VisibleForTesting
	/* package */ static String prefixPathWithWin32LongFileWorkaround(String path) {
		// charAt(1) requires at least two characters, which the length check guarantees; only
		// drive-letter paths such as "C:\..." are prefixed, not UNC paths.
		if (path.length() > 259 && path.charAt(1) == ':') {
			// The Java literal yields the four characters \\?\ before the path.
			return "\\\\?\\" + path;
		}
		return path;
	}

	private File getTempFileName(String uniformPath) {
		// The uniform path is used as given, so its slashes create subdirectories under the temp
		// directory.
		return new File(getTempDirectory(), uniformPath);
	}

	/** Returns the temporary directory, creating it if needed. */
	public CanonicalFile getTempDirectory() {
		// Created lazily on first use and reused afterwards; the check is not synchronized, so
		// concurrent first calls may create separate directories.
		if (tempDirectory == null) {
			tempDirectory = tempFileFactory.getTempFile(getClass().getSimpleName(), "");
		}
		return tempDirectory;
	}

}
