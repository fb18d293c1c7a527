package com.melnevo.index.backup.s3;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.IS3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3UriParser;

import jakarta.enterprise.inject.spi.CDI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * S3 implementation of {@link ReadCachedBackupTargetBase}.
 */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	/**
	 * The size of the buffer in front of the multipart upload stream, i.e. the
	 * amount of data that is collected before it is passed on to S3.
	 */
	private static final int CHUNK_SIZE = (int) ByteUnit.MEBIBYTES.toBytes(15);

	/** The S3 client for accessing the bucket. */
	private final IS3Client s3;

	/** The bucket where the backups are stored. */
	private final String bucket;

	/** The S3 object key that identifies the backup captured by this target. */
	private final String key;

	/**
	 * Resolves bucket and key from the URI once; every later call on this target addresses that
	 * single object, and the client is looked up through CDI for the account and URI.
	 */
	public S3BackupTarget(URI uri, ExternalAccountIndex accountIndex) throws StorageException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(uri);

		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
		s3 = CDI.current().select(IS3ClientFactory.class).get().createForUri(accountIndex, parsedUri);
	}

	@Override
	public String validate() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream s3MultiPartStream;
		try {
			s3MultiPartStream = s3.initiateMultipartUpload(bucket, key);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
		// Writes are gathered in a 15 MiB buffer so that each chunk passed to the multipart stream
		// is roughly one part, instead of one part per small write.
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, CHUNK_SIZE)) {

			/**
			 * We want to use our own buffering which is why we override the
			 * method and leave empty. Thus we ignore the manual calls of the
			 * BackupWriter.
			 */
			@Override
			public void flush() {
				// Do nothing
			}

			/**
			 * Writes the remaining buffered data before closing the upload.
			 */
			@Override
			public void close() throws IOException {
				// Upload the last buffered part before completing the upload
				try {
					// Pushes whatever is still in the buffer to the multipart stream, so data
					// under 15 MiB is sent before the upload is completed.
					out.flush();
				} finally {
					// Runs even when the final flush fails, so the multipart stream is always
					// closed.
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
		String backupIdentifierPrefix = backupLocationInfo.getBackupIdentifierPrefix();
		String filenamePrefix = backupIdentifierPrefix.substring(backupIdentifierPrefix.lastIndexOf(bucket) + bucket.length() + 1);
		try {
			// Lists every object under the prefix and keeps only those whose suffix matches the
			// current instance, so backups from other instances in the same location are left
			// alone.
			return s3.listObjects(bucket, filenamePrefix)
					.stream()
					.map(summary -> new BackupInfo(summary.key(), summary.lastModified().toEpochMilli()))
					.filter(backupLocationInfo::hasSameSuffixAsCurrentMelnevoInstance)
					.collect(Collectors.toList());
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		try {
			s3.deleteObjects(bucket, backupInfos.stream().map(BackupInfo::getBackupIdentifier));
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			// Removes any existing file before the object is written to this path.
			Files.deleteIfExists(temporaryFile.toPath());
			s3.writeObjectToFile(bucket, key, temporaryFile);
		} catch (S3Exception e) {
			throw new IOException(e);
		}

	}
}
