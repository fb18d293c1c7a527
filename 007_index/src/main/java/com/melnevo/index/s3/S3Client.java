package com.melnevo.index.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkBaseException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.google.common.base.Suppliers;
import com.melnevo.core.config.MelnevoSystemProperties;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Client for communicating with an S3 server.
 */
class S3Client implements IS3Client {

	/** Maximum number of keys requested in a single list request. */
	private static final int MAX_KEYS_PER_BATCH = 1000;

	/**
	 * Used both as socket timeout and as SDK request timeout for paged listings. It defaults to 60
	 * s, i.e. 60000 ms; toIntExact throws during class initialization if the configured seconds
	 * overflow an int in milliseconds.
	 */
	private static final int REQUEST_TIMEOUT_MILLISECONDS;

	static {
		// Disables the deprecation announcement of the AWS SDK v1.
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", Boolean.TRUE.toString());

		REQUEST_TIMEOUT_MILLISECONDS =
				Math.toIntExact(Duration.ofSeconds(
						MelnevoSystemProperties.S3_REQUEST_TIMEOUT_SECONDS
								.getValue()
								.orElse(60)
				).toMillis());
	}

	/**
	 * Memoized in the URI constructor so one AmazonS3 instance is shared by every call.
	 */
	private final Supplier<AmazonS3> s3ClientSupplier;
	private final @Nullable AWSCredentialsProvider credentialsProvider;

	/**
	 * Creates a client for the S3 server at the given base URI using the given credentials provider.
	 */
	public S3Client(String baseUri, @Nullable AWSCredentialsProvider credentialsProvider) {
		// Path-style access puts the bucket into the URL path, not the host name, as endpoints
		// that are not AWS usually need.
		this.credentialsProvider = credentialsProvider;

		// The supplier is lazy, so the client is only created when it is used for the first time.
		s3ClientSupplier = Suppliers.memoize(AmazonS3Client.builder()
				.withCredentials(credentialsProvider)
				.withClientConfiguration(createClientConfiguration())
				.withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(baseUri,
						S3RegionUtils.extractRegionFromBaseUri(baseUri)))::build);
	}

	/**
	 * Creates a client that uses the given supplier for S3 clients.
	 */
	public S3Client(Supplier<AmazonS3> s3ClientSupplier, @Nullable AWSCredentialsProvider credentialsProvider) {
		// The supplier is used as given; it is called on every operation and is not memoized here.
		this.s3ClientSupplier = s3ClientSupplier;
		this.credentialsProvider = credentialsProvider;
	}

	private static @NonNull ClientConfiguration createClientConfiguration() {
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setSocketTimeout(REQUEST_TIMEOUT_MILLISECONDS);
		return clientConfiguration;
	}

	/**
	 * Returns the contents of the object at the given path within the bucket.
	 */
	@Override
	public InputStream getObjectContent(String bucket, String fullPath) throws S3Exception {
		try {
			return s3ClientSupplier.get().getObject(bucket, fullPath).getObjectContent();
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Writes the contents of the object at the given path within the bucket into the given file.
	 */
	@Override
	public void writeObjectToFile(String bucket, String key, File file) throws S3Exception {
		try {
			s3ClientSupplier.get().getObject(new GetObjectRequest(bucket, key), file);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Returns the last modified date for the object at the given file path within the bucket.
	 */
	@Override
	public Date getLastModified(String bucket, String fullPath) throws S3Exception {
		try {
			return s3ClientSupplier.get().getObjectMetadata(bucket, fullPath).getLastModified();
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Uploads a file to the bucket with the given path as key and the given metadata.
	 */
	@Override
	public void putObject(String bucket, String targetPath, InputStream dataStream,
						  S3ObjectMetadata metadata) throws S3Exception {
		try {
			s3ClientSupplier.get().putObject(bucket, targetPath, dataStream, metadata.createAwsMetadataObject());
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Uploads a file as the given path as key in the given bucket.
	 */
	@Override
	public void putObject(String bucket, String s3Path, String contents) throws S3Exception {
		try {
			s3ClientSupplier.get().putObject(bucket, s3Path, contents);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Deletes the object identified by the given key in the bucket.
	 */
	@Override
	public void deleteObject(String bucket, String path) throws S3Exception {
		try {
			s3ClientSupplier.get().deleteObject(bucket, path);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Returns all object summaries for the given bucket that match the given prefix.
	 */
	@Override
	public List<S3ObjectSummary> getAllObjectSummaries(String bucket, String prefix) throws S3Exception {
		try {
			// A single request returns only a limited number of keys, so we need to iterate in case there
			// are more objects
			ListObjectsV2Request request = new ListObjectsV2Request()
					.withBucketName(bucket)
					.withPrefix(prefix.trim())
					.withMaxKeys(MAX_KEYS_PER_BATCH)
					.withSdkRequestTimeout(REQUEST_TIMEOUT_MILLISECONDS);
			ListObjectsV2Result response = s3ClientSupplier.get().listObjectsV2(request);
			List<com.amazonaws.services.s3.model.S3ObjectSummary> summaries = new ArrayList<>(response.getObjectSummaries());
			// Each request returns at most 1000 keys; the continuation token fetches the next page
			// until the listing is no longer truncated.
			while (response.isTruncated()) {
				request.setContinuationToken(response.getNextContinuationToken());
				response = s3ClientSupplier.get().listObjectsV2(request);
				summaries.addAll(response.getObjectSummaries());
			}

			return CollectionUtils.map(summaries, S3ObjectSummary::createFromAwsObject);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * Without a credentials provider this passes without contacting anything. A failed refresh
	 * raises IllegalStateException, which is not an SdkBaseException.
	 */
	@Override
	public void validateCredentials() throws S3Exception {
		try {
			if (credentialsProvider != null) {
				credentialsProvider.refresh();
			}
		} catch (IllegalStateException e) {
			throw new S3Exception(String.format("Failed to validate S3 credentials: %s", e.getMessage()), e);
		}
	}

	/**
	 * Not paged, so only the first page of results is returned.
	 */
	@Override
	public List<S3ObjectSummary> listObjects(String path, String prefix) throws S3Exception {
		try {
			ListObjectsV2Result keysInS3 = s3ClientSupplier.get().listObjectsV2(path, prefix);
			return CollectionUtils.map(keysInS3.getObjectSummaries(), S3ObjectSummary::createFromAwsObject);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, path);
		}
	}

	@Override
	public void validateRead(String path, String keyPrefix) throws S3Exception {
		try {
			s3ClientSupplier.get().listObjects(
					new ListObjectsRequest().withBucketName(path).withPrefix(keyPrefix).withMaxKeys(1)
			);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, path);
		}
	}

	/**
	 * Initiates a multipart-upload to S3 and returns an {@link OutputStream} to write the object to.
	 * To finish the upload, {@link OutputStream#close()} has to be called after the object has been written.
	 */
	@Override
	public OutputStream initiateMultipartUpload(String bucket, String key) throws S3Exception {
		try {
			return S3MultiPartOutputStream.init(s3ClientSupplier.get(), bucket, key);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	/**
	 * The stream is consumed fully into one list before the request is sent.
	 */
	@Override
	public void deleteObjects(String bucket, Stream<String> keys) throws S3Exception {
		try {
			s3ClientSupplier.get().deleteObjects(new DeleteObjectsRequest(bucket)
					.withKeys(keys.map(DeleteObjectsRequest.KeyVersion::new).toList()));
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}
}
