package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A backup target encapsulates the location where a backup file is stored. Working with streams instead of files
 * allows implementers to be transparent about where the files are located.
 */
public interface IBackupTarget {

    /** The file extension that should be appended to user supplied names */
    String ZIP_FILE_EXTENSION = ".zip";

    /**
     * If the backup target is not valid, returns a string describing the problem, else {@code null}. You can assume
     * that this method is called before any operations on this class.
     */
    @Nullable
    String validate();

    /**
     * Opens an output stream to the file. <b>Important:</b> After writing to the stream, it MUST be closed to
     * guarantee that the file gets closed/flushed correctly, as depending on the implementation that needs to happen
     * before reading the file. Depending on the {@link IBackupTarget} implementation {@link #completeBackup()} and
     * {@link #validate()} may be called while the {@link OutputStream} is open, so ensure that these methods still
     * work!
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Opens a {@link SeekableByteChannel} that is used to read from the previously written file.
     */
    SeekableByteChannel getReadChannel() throws IOException;

    /** Deletes the backup file */
    void deleteBackupFile() throws IOException;

    /**
     * Returns the underlying {@link File} being used on the local disk during backup creation/reading. If
     * the {@link IBackupTarget} implementation does not interact with any files on the local disk,
     * {@link Optional#empty()} should be returned.
     */
    Optional<File> getLocalFile();

    /**
     * Searches for potentially duplicate backups at this target's location based on the given metadata.
     */
    List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

    /**
     * Deletes the given backups and their underlying files.
     */
    void deleteBackupsInSameLocation(List<BackupInfo> backupInfosToDelete) throws IOException;

    /**
     * Some {@link IBackupTarget}s may need to perform certain actions after backup creation/import is complete.
     */
    default void completeBackup() throws IOException {
        // do nothing by default
    }

    /**
     * Returns a new temporary file with the given extension
     */
    static File getTemporaryFile(String fileExtension) throws IOException {
        // The file is created in the shared temporary directory of the commons library. Deleting
        // it is left to the caller.
        return File.createTempFile("tempBackup", fileExtension, FileSystemUtils.getTmpDir());
    }

}
