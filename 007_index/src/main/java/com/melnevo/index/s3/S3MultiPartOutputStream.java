/*
 * Writes one S3 object as a multipart upload. init starts the upload with a zip content type and
 * keeps the returned upload id. Each write(byte[], int, int) call sends its bytes at once as the
 * next numbered part and records that part's ETag, and close sends the collected ETags to complete
 * the object. Nothing is buffered here, so the caller's chunk size sets each part's size, and
 * single-byte writes are rejected.
 */
package com.melnevo.index.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Streams the output using multipart uploads to support large files */
class S3MultiPartOutputStream extends OutputStream {

	private static final String CONTENT_TYPE = "application/zip";

	/** Identifies the multipart upload */
	private final String uploadId;
	/**
	 * ETags in upload order; index i holds part i + 1, and the completion request lists all of
	 * them.
	 */
	private final List<PartETag> eTags = new ArrayList<>();
	private final AmazonS3 s3;
	private final String bucket;
	private final String key;

	// Number of the next part to upload; S3 part numbers start at 1
	private int currentPart = 1;

	private S3MultiPartOutputStream(AmazonS3 s3, String bucket, String key,
			InitiateMultipartUploadResult initiateMultipartUploadResult) {
		this.s3 = s3;
		this.bucket = bucket;
		this.key = key;
		this.uploadId = initiateMultipartUploadResult.getUploadId();
	}

	/**
	 * Initializes the stream
	 */
	public static OutputStream init(AmazonS3 client, String bucket, String key) {
		// The upload is initiated before the stream exists, so an SDK failure here leaves init as
		// an unchecked SdkBaseException, not an IOException.
		return new S3MultiPartOutputStream(client, bucket, key,
				client.initiateMultipartUpload(createInitiateRequest(bucket, key)));
	}

	/** Unsupported, as we expect to always receive an array of bytes */
	@Override
	public void write(int b) {
		throw new UnsupportedOperationException("Expecting BufferedOutputStream to only call write(byte[], int, int)");
	}

	/** Writes the given bytes to S3 as one part of the upload */
	@Override
	public void write(byte @NonNull [] data, int offset, int length) throws IOException {
		try {
			// The part number advances only after a successful upload, so a failed write leaves it
			// unchanged for the next attempt.
			UploadPartResult result = uploadPart(bucket, key, uploadId, currentPart, data, offset, length);
			eTags.add(result.getPartETag());
			currentPart++;
		} catch (S3Exception e) {
			// S3 failures become IOExceptions to fit the OutputStream contract.
			throw new IOException(e);
		}
	}

	/** Completes the upload */
	@Override
	public void close() throws IOException {
		// Any exception from completion, including unchecked SDK ones, is wrapped in an
		// IOException.
		try {
			var request = new CompleteMultipartUploadRequest(bucket, key, uploadId, eTags);
			s3.completeMultipartUpload(request);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Uploads single parts */
	@SuppressWarnings("java:S107")
	private UploadPartResult uploadPart(String bucket, String key, String uploadId, int partNumber, byte @NonNull [] data,
			int offset, int length) throws S3Exception {
		// The input stream covers only the requested slice, e.g. offset 8192 and length 4096 send
		// bytes 8192 to 12287, and the part size is set to match.
		UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(bucket).withKey(key)
				.withUploadId(uploadId).withPartNumber(partNumber).withPartSize(length)
				.withInputStream(new ByteArrayInputStream(data, offset, length)).withLastPart(true);

		try {
			return s3.uploadPart(uploadRequest);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	private static InitiateMultipartUploadRequest createInitiateRequest(String bucket, String key) {
		// Content type is set at initiation, the point where S3 takes the object's metadata for a
		// multipart upload.
		return new InitiateMultipartUploadRequest(bucket, key).withObjectMetadata(createObjectMetadata());
	}

	private static ObjectMetadata createObjectMetadata() {
		var objectMetadata = new ObjectMetadata();
		objectMetadata.setContentType(CONTENT_TYPE);
		return objectMetadata;
	}
}
