/*
 * Maps a backup location string to an IBackupTarget by its URI scheme. All public entry points
 * funnel into one dispatcher and differ only in the write flag, instance credentials, cancel
 * handle and progress listener. Anything that is not a valid URI, or has no scheme or an
 * unrecognized one, is treated as a local file path.
 */
package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.http.HttpBackupTarget;
import com.melnevo.index.backup.instance.InstanceBackupTarget;
import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory to create {@link IBackupTarget}'s from URI's.
 */
public class BackupTargetFactory {

	/**
	 * Return a {@link IBackupTarget} to read data from.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalAccountIndex externalAccountIndex,
			TemporaryFileIndex fileIndex, Logger interactionLogger)
			throws StorageException {
		// The short read variant passes no credentials, never cancels and ignores progress, so it
		// suits targets that need none of these.
		return getTarget(uriOrPath, externalAccountIndex, fileIndex, null, false, interactionLogger,
				ICancelable.neverCanceled(), IBackupReadProgressListener.IGNORE);
	}

	/**
	 * Return a {@link IBackupTarget} to read data from.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalAccountIndex externalAccountIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials credentials, Logger interactionLogger,
			ICancelable cancelable, IBackupReadProgressListener progressListener) throws StorageException {
		// Only the instance schemes use credentials, cancelable and progressListener; other
		// targets ignore them.
		return getTarget(uriOrPath, externalAccountIndex, fileIndex, credentials, false,
				interactionLogger, cancelable, progressListener);
	}

	/**
	 * Return a {@link IBackupTarget} to write data to.
	 */
	public static IBackupTarget getWriteTarget(String uriOrPath, ExternalAccountIndex externalAccountIndex,
			TemporaryFileIndex fileIndex, Logger interactionLogger) throws StorageException {
		// Same defaults as the short read variant, with writeTarget set to true so a local file
		// target is opened for writing.
		return getTarget(uriOrPath, externalAccountIndex, fileIndex, null, true, interactionLogger,
				ICancelable.neverCanceled(), IBackupReadProgressListener.IGNORE);
	}

	private static IBackupTarget getTarget(String uriOrPath, ExternalAccountIndex externalAccountIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials instanceCredentials, boolean writeTarget,
			Logger interactionLogger, ICancelable cancelable,
			IBackupReadProgressListener progressListener) throws StorageException {
		// For a relative path such as "backup/a.zip" the URI has a null scheme, every
		// equalsIgnoreCase check fails, and control falls through to the local-file fallback.
		Optional<URI> uri = createUriIfValid(uriOrPath);
		if (uri.isPresent()) {
			String scheme = uri.get().getScheme();
			if ("file".equalsIgnoreCase(scheme)) {
				// The URI's decoded path is used here, so "file:/tmp/my%20backup.zip" becomes
				// "/tmp/my backup.zip".
				return getLocalFileBackupTargetForPath(uri.get().getPath(), writeTarget);
			} else if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme) ||
					"s3".equalsIgnoreCase(scheme) || "gs".equalsIgnoreCase(scheme)) {
				// The S3 API is used for both S3 and GCS.
				return new S3BackupTarget(uri.get(), externalAccountIndex);
			} else if ("ts+http".equalsIgnoreCase(scheme) || "ts+https".equalsIgnoreCase(scheme)) {
				return new InstanceBackupTarget(uri.get(), instanceCredentials, interactionLogger,
						cancelable, progressListener);
			} else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return new HttpBackupTarget(uri.get());
			} else if ("index".equalsIgnoreCase(scheme)) {
				return new TemporaryFileIndexBackupTarget(uri.get(), fileIndex);
			}
		}
		// Receives the original string, not the separator-normalized one. For example,
		// "C:\backup\a.zip" parses as scheme "C", matches nothing and lands here unchanged.
		return getLocalFileBackupTargetForPath(uriOrPath, writeTarget);
	}

	private static Optional<URI> createUriIfValid(String uriOrPath) {
		try {
			// Backslashes are swapped first because URI.create rejects them; strings that still
			// fail, such as ones containing spaces, yield empty and are later handled as plain
			// paths.
			URI uri = URI.create(normalizeSeparators(uriOrPath));
			return Optional.of(uri);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	private static IBackupTarget getLocalFileBackupTargetForPath(String path,
			boolean writeTarget) throws StorageException {
		try {
			return new LocalFileBackupTarget(path, writeTarget);
		} catch (IOException e) {
			// IOException is wrapped so every factory method reports failure only as
			// StorageException, keeping the message and cause.
			throw new StorageException(e.getMessage(), e);
		}
	}

	/** Replaces all backslashes in the given path string with slashes. */
	public static String normalizeSeparators(String uriString) {
		return uriString.replace('\\', '/');
	}

}
