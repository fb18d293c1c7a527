/*
 * Backs up to and restores from one S3 object, whose bucket and key are parsed from the URI in the
 * constructor. Writing goes through a multipart upload behind a 15 MiB buffer whose flush is
 * suppressed, so data only moves on when the buffer fills or the stream closes. Listing and bulk
 * deletion work on keys that share the path prefix of the backup identifier. Reading downloads the
 * object into a local temporary file. Each S3Exception from the client calls in the methods is
 * rethrown wrapped in an IOException.
 */
package com.melnevo.index.backup.s3;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.S3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3UriParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * {@link IBackupTarget} that writes to an S3 bucket. Use the {@link S3UriParser}.
 */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	/** Size of the buffer that collects data before it is passed on to the multipart upload. */
	private static final int CHUNK_SIZE = (int) ByteUnit.MEBIBYTES.toBytes(15);

	private final IS3Client s3;
	private final String bucket;
	private final String key;

	/**
	 * The URI is parsed once here; bucket and key stay fixed for this target, and the client is
	 * built from the parsed URI and the stored external credentials.
	 */
	public S3BackupTarget(URI parsedS3Uri, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		S3UriParser.ParsedUri parsedS3 = S3UriParser.parseUri(parsedS3Uri);
		bucket = parsedS3.getBucket();
		key = parsedS3.getKey();
		s3 = S3ClientFactory.createForUri(externalCredentialsIndex, parsedS3);
	}

	@Override
	public /* @Nullable */ String validate() {
		// No checks are made here, so null (no error) is always returned.
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream outputStream;
		try {
			// The upload is started before any data is written, so a failure to start it surfaces
			// as an IOException from this call.
			outputStream = s3.initiateMultipartUpload(bucket, key);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
		// The buffered stream passes data on to the upload once its 15 MiB buffer is full, keeping
		// parts large.
		return new FilterOutputStream(new BufferedOutputStream(outputStream, CHUNK_SIZE)) {

			@Override
			public void flush() {
				// Don't flush completely, keep buffer size to avoid sending bad-sized parts.
			}

			@Override
			public void close() throws IOException {
				// The overridden flush does nothing, so the buffered tail, which may be smaller
				// than a chunk, is flushed explicitly through the buffered stream. The finally
				// block closes the stream chain even if that flush throws.
				try {
					out.flush();
				} finally {
					super.close();
				}
			}
		};
	}

	@Override
	public void deleteBackupFile() throws IOException {
		try {
			s3.deleteObject(bucket, key);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		// remove everything up to and including the bucket name to extract the path
		String backupIdentifierPrefix = backupLocationInfo.getBackupIdentifierPrefix();
		String filenamePrefix = backupIdentifierPrefix.substring(
				backupIdentifierPrefix.lastIndexOf(bucket) + bucket.length() + 1);
		try {
			// Each listed key becomes a BackupInfo with its last-modified time in milliseconds.
			// Only keys whose suffix matches this instance are kept.
			return s3.listObjects(bucket, filenamePrefix).stream()
					.map(object -> new BackupInfo(object.key(), object.lastModified().getTime()))
					.filter(backupLocationInfo::hasSameSuffixAsCurrentMelnevoInstance)
					.collect(Collectors.toList());
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		try {
			// The identifiers are the object keys produced by getBackupsInSameLocation, so they
			// are deleted in the same bucket.
			s3.deleteObjects(bucket, backupInfos.stream().map(BackupInfo::getBackupIdentifier));
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			// Downloads the whole object at the fixed key into the given file.
			s3.writeObjectToFile(bucket, key, temporaryFile);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

}
