/*
 * Binds a backup path to one ZIP file on local disk for writing, reading and clean-up. For
 * writing, the constructor chooses a ".zip.part" file, and for reading a ".zip" file; an empty
 * path gives a temporary file with that ending. getOutputStream creates the part file, and
 * completeBackup later renames it by dropping ".part". getBackupsInSameLocation lists the ZIPs in
 * the same folder that the given location info accepts, and deleteBackupsInSameLocation deletes
 * files by their identifiers, logging each failure instead of throwing.
 */
package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backup target for files in the local filesystem.
 */
public class LocalFileBackupTarget implements IBackupTarget {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PART_FILE_EXTENSION = ".part";

	private static final String ZIP_PART_FILE_EXTENSION = ".zip" + PART_FILE_EXTENSION;

	private final File file;

	/**
	 * Initializes the backup file location. The path written to is created from the given backup path. For the path
	 * "/var/data" the path "/var/data.zip" will be used as read target and "/var/data.zip.part" as write target as
	 * part-files. Only after the backup has been completed, the write file will be renamed to "/var/data.zip".
	 */
	public LocalFileBackupTarget(String backupPath, boolean writeTarget) throws IOException {
		if (writeTarget) {
			if (StringUtils.isEmpty(backupPath)) {
				file = IBackupTarget.getTemporaryFile(ZIP_PART_FILE_EXTENSION);
			} else {
				file = getBackupWriteFile(backupPath);
			}
		} else {
			if (StringUtils.isEmpty(backupPath)) {
				file = IBackupTarget.getTemporaryFile(".zip");
			} else {
				file = getBackupReadFile(backupPath);
			}
		}
	}

	private static File getBackupReadFile(String backupPath) {
		// The check ignores case: "/var/data" becomes "/var/data.zip", while "/var/DATA.ZIP" stays
		// unchanged.
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath = backupPath + ".zip";
		}
		return new File(backupPath);
	}

	private static File getBackupWriteFile(String backupPath) {
		// "/x.zip" becomes "/x.zip.part", "/x.zip.part" stays as it is and "/x" becomes
		// "/x.zip.part", so the result always ends in ".zip.part".
		if (backupPath.toLowerCase().endsWith(".zip")) {
			backupPath += PART_FILE_EXTENSION;
		} else if (!backupPath.toLowerCase().endsWith(ZIP_PART_FILE_EXTENSION)) {
			backupPath += ZIP_PART_FILE_EXTENSION;
		}
		return new File(backupPath);
	}

	@Override
	public String validate() {
		// Returns the first failing check's message, or null when the path is valid and writable.
		if (!FileSystemUtils.isValidPath(file.getAbsolutePath())) {
			return "Storage location for backup ZIP is not a valid path: " + file.getAbsolutePath() + "!";
		}

		if (!FileSystemUtils.isPathWriteable(file.toPath())) {
			return "Storage location for backup ZIP is not writable: " + file.getAbsolutePath() + "!";
		}

		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// An existing file is never overwritten, and this includes a part file left by an earlier
		// run.
		if (file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}

		// Missing parent directories are created so that opening the stream does not fail on a new
		// folder.
		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void deleteBackupFile() throws IOException {
		FileSystemUtils.deleteFile(file);
	}

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		return Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	/** Returns the backup files in the location of the current one. */
	private File[] getBackupFiles() throws IOException {
		// The path is made absolute first so that a bare relative name such as "data.zip" still
		// has a parent folder.
		File backupFolder = file.getAbsoluteFile().getParentFile();
		if (backupFolder == null) {
			throw new IOException("Failed to determine the parent folder of " + file + "!");
		}
		File[] zipsInFolder = backupFolder.listFiles(new FileExtensionFilter("zip"));
		// listFiles returns null when the folder is missing or cannot be read; that case is
		// treated as having no backups.
		if (zipsInFolder == null) {
			return new File[0];
		}
		return zipsInFolder;
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		File[] zipsInFolder = getBackupFiles();
		List<BackupInfo> backupInfos = new ArrayList<>();

		for (File zipFile : zipsInFolder) {
			// The absolute path and the modification time are what the location info uses to
			// decide whether the file belongs to this instance.
			BackupInfo backupInfo = new BackupInfo(zipFile.getAbsolutePath(), zipFile.lastModified());
			if (backupLocationInfo.isBackupsOfCurrentMelnevoInstance(backupInfo)) {
				backupInfos.add(backupInfo);
			}
		}

		return backupInfos;
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Collecting the identifiers into a set deletes each file at most once, and a failed
		// deletion does not stop the remaining ones.
		Set<String> filesToDelete = CollectionUtils
				.mapToSet(backupInfos, BackupInfo::getBackupIdentifier);
		for (String file : filesToDelete) {
			try {
				FileSystemUtils.deleteFile(new File(file));
			} catch (IOException e) {
				LOGGER.warn("Unable to delete backup Zip file: " + file, e);
			}
		}
	}

	/**
	 * Completes the backup making it available at the given location by removing the ".part" extension.
	 */
	@Override
	public void completeBackup() throws IOException {
		String oldFilename = file.getAbsolutePath();
		// "/var/data.zip.part" becomes "/var/data.zip", and the rename publishes the finished
		// backup under its read name.
		String newFilename = StringUtils.stripSuffix(oldFilename, PART_FILE_EXTENSION);
		FileSystemUtils.renameFileTo(file, new File(newFilename));
	}

}
