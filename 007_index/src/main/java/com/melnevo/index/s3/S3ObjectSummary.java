package com.melnevo.index.s3;

import java.util.Date;

/** Wraps S3ObjectSummary returned by S3. See {@link S3ObjectMetadata} for explanation. */
public record S3ObjectSummary(String key, Date lastModified) {
	/**
	 * Copies only the key and modification date from the SDK summary.
	 */
	static S3ObjectSummary createFromAwsObject(com.amazonaws.services.s3.model.S3ObjectSummary objectSummary) {
		return new S3ObjectSummary(objectSummary.getKey(), objectSummary.getLastModified());
	}
}
