package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * Default implementations for backup targets that read the source file via a temporary local copy
 */
public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		// A temporary local copy is made on every call, so repeated reads download the source
		// again each time.
		File temporaryFile = IBackupTarget.getTemporaryFile(ZIP_FILE_EXTENSION);

		writeToTemporaryFile(temporaryFile);

		// DELETE_ON_CLOSE removes the temporary copy once the caller closes the channel. The
		// caller must close it, or the file stays on disk.
		return Files.newByteChannel(temporaryFile.toPath(), StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
	}

	/** Should write the contents to the temporary file. */
	protected abstract void writeToTemporaryFile(File temporaryFile) throws IOException;

	@Override
	public Optional<File> getLocalFile() {
		// The temporary copy belongs to the read channel and is not exposed. So no local file is
		// reported here.
		return Optional.empty();
	}
}
