package com.melnevo.index.external.input.external_storage;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Definition of a storage backend.
 *
 * @param externalStorageBackendName Human-readable name of the external storage backend that is displayed in the
 *                                     frontend.
 * @param credentialsName            Credential profile to use
 * @param backendProtocol            Type of storage backend used
 * @param repositoryOrBucketName     Name of the repository or bucket
 * @param uploadPathPrefix           Prefix for files uploaded to the storage backend
 * @param useS3CredentialsProcess    Indicates whether to use S3 credentials process
 * @param useRevisionBasedBackend    Whether to use revision-based storage backend
 */
@IndexValueClass(containedInBackup = true)
public record ExternalStorageBackend(String externalStorageBackendName, String credentialsName,
									 EExternalStorageBackendProtocol backendProtocol,
									 String repositoryOrBucketName, String uploadPathPrefix,
									 boolean useS3CredentialsProcess,
									 boolean useRevisionBasedBackend) implements Serializable {

	/**
	 * Instances are stored serialized in a backed-up index, so changing the record components
	 * breaks reading existing entries unless this version is handled.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Normalized name of the storage backend that is used as the identifier in the underlying index.
	 */
	public String getNormalizedName() {
		// Only spaces become dashes and the result is lower-cased, so "My Backend" and
		// "my-backend" map to the same normalized name "my-backend".
		return externalStorageBackendName.toLowerCase().replace(' ', '-');
	}
}
