package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IBackupTarget} for storing and loading backups from a {@link TemporaryFileIndex}.
 */
public class TemporaryFileIndexBackupTarget implements IBackupTarget {

	/**
	 * The scheme used in backup URIs referencing locations in a {@link TemporaryFileIndex}.
	 */
	public static final String SCHEME = "index";

	/**
	 * The name of the backup.
	 */
	private final String name;

	/**
	 * The temporary file index.
	 */
	private final TemporaryFileIndex fileIndex;

	/**
	 * Creates the backup target based on the given URI.
	 */
	public TemporaryFileIndexBackupTarget(URI uri, TemporaryFileIndex fileIndex) {
		// The URI path carries one leading slash added by buildURI, so stripping it yields the
		// plain name; for "index:/nightly" the name is "nightly".
		this.name = StringUtils.stripPrefix(uri.getPath(), "/");
		this.fileIndex = fileIndex;
	}

	/**
	 * Builds a URI for referencing a backup with the given name within a {@link TemporaryFileIndex}.
	 */
	public static URI buildURI(String name) {
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a path, so
			// any name gives a valid URI and the exception is treated as impossible.
			return new URI(SCHEME, null, "/" + name, null);
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * @return The name of the backup.
	 */
	public String getName() {
		return name;
	}

	@Override
	public String validate() {
		// A name needs no further checks here, so validation always succeeds.
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return fileIndex.writeFile(name);
	}

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		try {
			// StorageException from the index is wrapped so callers only deal with the IOException
			// of the target interface.
			return fileIndex.openReadChannel(name);
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteBackupFile() throws IOException {
		try {
			fileIndex.deleteFile(name);
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Optional<File> getLocalFile() {
		// Backups live in the index rather than on disk, so there is never a local file.
		return Optional.empty();
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Listing backups is not possible for this target; callers must not rely on retention
		// handling here.
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName()
						+ " doesn't support retrieving the backups in the same location as the backup target.");
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName()
						+ " doesn't support deleting backups in the same location as the backup target.");
	}

}
