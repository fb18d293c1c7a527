package com.melnevo.index.s3;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Interface for {@link S3Client} to enable mocking it in tests.
 */
public interface IS3Client {
	/**
	 * Implementations in this package wrap SDK failures in S3Exception, carrying the bucket name.
	 */
	InputStream getObjectContent(String bucket, String fullPath) throws S3Exception;

	void writeObjectToFile(String bucket, String key, File file) throws S3Exception;

	Date getLastModified(String bucket, String fullPath) throws S3Exception;

	void putObject(String bucket, String targetPath, InputStream dataStream,
				   S3ObjectMetadata metadata) throws S3Exception;

	void putObject(String bucket, String s3Path, String contents) throws S3Exception;

	void deleteObject(String bucket, String key) throws S3Exception;

	/**
	 * Returns every matching object, paging through listings as needed, unlike listObjects.
	 */
	List<S3ObjectSummary> getAllObjectSummaries(String bucket, String prefix) throws S3Exception;

	void validateCredentials() throws S3Exception;

	/**
	 * Returns a single listing response, which may hold only part of the matching objects.
	 */
	List<S3ObjectSummary> listObjects(String path, String label) throws S3Exception;

	/**
	 * Lists at most one key only to check that reading works; the result is discarded.
	 */
	void validateRead(String path, String keyPrefix) throws S3Exception;

	/**
	 * Initiates a multipart-upload to S3 and returns an {@link OutputStream} to write the object to.
	 * To finish the upload, {@link OutputStream#close()} has to be called after the object has been written.
	 */
	OutputStream initiateMultipartUpload(String bucket, String key) throws S3Exception;

	/**
	 * Sends every key in one delete request.
	 */
	void deleteObjects(String bucketName, Stream<String> keys) throws S3Exception;
}
