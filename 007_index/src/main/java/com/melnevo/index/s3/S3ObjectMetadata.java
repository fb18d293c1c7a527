package com.melnevo.index.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

/** Wraps ObjectMetadata returned by S3. Encapsulates metadata objects from com.amazonaws.services.* away from model. */
public record S3ObjectMetadata(String contentType, long contentLength) {
	/**
	 * Builds the SDK metadata, including the explicit content length, for use in S3 requests.
	 */
	ObjectMetadata createAwsMetadataObject() {
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setContentType(contentType);
		objectMetadata.setContentLength(contentLength);
		return objectMetadata;
	}
}
