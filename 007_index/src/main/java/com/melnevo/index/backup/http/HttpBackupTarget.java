package com.melnevo.index.backup.http;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Backup read target for plain HTTP. You can only query information, but not modify the target or write to it.
 */
public class HttpBackupTarget extends ReadCachedBackupTargetBase {

	/**
	 * Only read from, never written to; every write or delete operation is either rejected or does
	 * nothing.
	 */
	private final URI uri;

	/** Constructor. */
	public HttpBackupTarget(URI uri) {
		this.uri = uri;
	}

	@Override
	public String validate() {
		try {
			// Only checks that the URI converts to a URL, which catches an unknown scheme or a
			// relative URI; nothing is contacted here. A null return means the target is usable.
			uri.toURL();
			return null;
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a HTTP URL.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// Downloads the whole resource into the temporary file before it is read; both streams are
		// closed even if the copy fails.
		try (InputStream inputStream = uri.toURL().openStream();
				FileOutputStream outputStream = new FileOutputStream(temporaryFile)) {
			FileSystemUtils.copy(inputStream, outputStream);
		}
	}

	@Override
	public void deleteBackupFile() {
		// Deleting external HTTP files is not supported
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// A plain URL offers no way to list sibling backups, so nothing is ever returned for
		// cleanup.
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Deleting external files is not supported
	}
}
