package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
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
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for creating the {@link IBackupTarget}, either for reading or for writing with the given parameters.
 */
public class BackupTargetFactory {

	/**
	 * Returns the respective {@link IBackupTarget} for reading from a backup that is available under the passed
	 * storageLocation which can either be a filesystem path only, or an URI. Anything that can be parsed with
	 * {@link URI#create(String)} and has a known scheme will be interpreted as URI.
	 *
	 * @param uriOrPath                The path in the filesystem OR a URI to the backup storage location
	 * @param externalCredentialsIndex Credentials storage from the server options
	 * @param fileIndex                Temporary file index data storage for temporary files.
	 * @param interactionLogger        A logger where all interactions with the {@link IBackupTarget} are logged.
	 * @throws StorageException If the backup target can't be created.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, Logger interactionLogger) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, null, false, interactionLogger);
	}

	/**
	 * Returns the respective {@link IBackupTarget} for reading from a backup that is available under the passed
	 * storageLocation which can either be a filesystem path only, or an URI. Anything that can be parsed with
	 * {@link URI#create(String)} and has a known scheme will be interpreted as URI.
	 *
	 * @param uriOrPath                The path in the filesystem OR a URI to the backup storage location
	 * @param externalCredentialsIndex Credentials storage from the server options
	 * @param fileIndex                Temporary file index data storage for temporary files.
	 * @param credentials              Credentials for a Melnevo instance to restore a backup from
	 * @param interactionLogger        A logger where all interactions with the {@link IBackupTarget} are logged.
	 * @throws StorageException If the backup target can't be created.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials credentials, Logger interactionLogger)
			throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, credentials, false,
				interactionLogger);
	}

	/**
	 * Returns the respective {@link IBackupTarget} for writing to a backup to a given destination which is available
	 * under the passed storageLocation which can either be a filesystem path only, or an URI. Anything that can be
	 * parsed with {@link URI#create(String)} and has a known scheme will be interpreted as URI.
	 *
	 * @param uriOrPath                The path in the filesystem OR a URI to the backup storage location
	 * @param externalCredentialsIndex Credentials storage from the server options
	 * @param fileIndex                Temporary file index data storage for temporary files.
	 * @param interactionLogger        A logger where all interactions with the {@link IBackupTarget} are logged.
	 * @throws StorageException If the backup target can't be created.
	 */
	public static IBackupTarget getWriteTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, Logger interactionLogger) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, null, true, interactionLogger);
	}

	private static IBackupTarget getTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials instanceCredentials, boolean writeTarget,
			Logger interactionLogger) throws StorageException {
		Optional<URI> uri = createUriIfValid(uriOrPath);
		if (uri.isPresent()) {
			String scheme = uri.get().getScheme();
			// A file URI uses only its path part; query and fragment are dropped.
			if ("file".equalsIgnoreCase(scheme)) {
				return getLocalFileBackupTargetForPath(uri.get().getPath(), writeTarget);
			}
			// Both s3 and gs schemes are handled by the S3 target.
			if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme) || "s3".equalsIgnoreCase(
					scheme) || "gs".equalsIgnoreCase(scheme)) {
				return new S3BackupTarget(uri.get(), externalCredentialsIndex);
			}
			if ("ts+http".equalsIgnoreCase(scheme) || "ts+https".equalsIgnoreCase(scheme)) {
				return new InstanceBackupTarget(uri.get(), instanceCredentials, interactionLogger);
			}
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return new HttpBackupTarget(uri.get());
			}
			if ("index".equalsIgnoreCase(scheme)) {
				return new TemporaryFileIndexBackupTarget(uri.get(), fileIndex);
			}
		}
		// Strings that do not parse as a URI, have no scheme, or have an unknown scheme are all
		// treated as local paths, for example "C:/backups" whose "C" parses as a scheme.
		return getLocalFileBackupTargetForPath(uriOrPath, writeTarget);
	}

	private static Optional<URI> createUriIfValid(String uriOrPath) {
		try {
			// Backslashes are replaced first because URI.create rejects them, so Windows paths
			// would always fail to parse.
			URI uri = URI.create(normalizeSeparators(uriOrPath));
			return Optional.of(uri);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	private static IBackupTarget getLocalFileBackupTargetForPath(String path, boolean writeTarget) throws StorageException {
		try {
			return new LocalFileBackupTarget(path, writeTarget);
		} catch (IOException e) {
			// IOException from the local target is converted so that all targets report
			// StorageException.
			throw new StorageException(e.getMessage(), e);
		}
	}

	public static String normalizeSeparators(String uriString) {
		return uriString.replace('\\', '/');
	}
}
