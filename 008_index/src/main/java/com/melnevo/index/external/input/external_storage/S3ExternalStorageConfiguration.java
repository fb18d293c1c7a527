package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeRetriever;

import java.io.Serial;
import java.util.Collections;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration for an S3-compatible external storage.
 *
 * @param name                    A user-friendly name of the external storage.
 * @param credentialsName         Name of the external account reference holding the username (access key) and password
 *                                (secret key or access token, if required) to access the repository. See
 *                                {@link ExternalCredentials} for further details.
 * @param bucketName              The name of the S3 bucket. Must be accessible using the given credentials.
 * @param uploadPathPrefix        An additional path prefix that each uploaded object name is prefixed with. This allows
 *                                for uploading to an arbitrary path within a bucket.
 * @param useS3CredentialsProcess {@code true} iff an {@code aws_credentials_process} should be started to fetch
 *                                secret and session tokens (instead of just providing the access key as username).
 */
@IndexValueClass(containedInBackup = true)
public record S3ExternalStorageConfiguration(
		String name,
		String credentialsName,
		String bucketName,
		String uploadPathPrefix,
		boolean useS3CredentialsProcess
) implements IExternalStorageConfiguration {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The prefix is normalized on every construction, including deserialization through the
	 * canonical constructor, so stored and new values agree.
	 */
	public S3ExternalStorageConfiguration {
		uploadPathPrefix = normalizePathPrefix(uploadPathPrefix);
	}

	/**
	 * Strips leading and trailing slashes and ensures exactly one trailing slash. For example,
	 * "/a/b/" becomes "a/b/", while null or empty stays empty so no leading slash is added.
	 */
	private static String normalizePathPrefix(String pathPrefix) {
		if (StringUtils.isEmpty(pathPrefix)) {
			return "";
		}

		return StringUtils.ensureEndsWith(StringUtils.stripAll(pathPrefix, "/"), "/");
	}

	/**
	 * Checks run in order: name, credentials name, that the credentials exist, then bucket. The
	 * first failing check is the one reported.
	 */
	@Override
	public void validate(IExternalCredentialsProvider externalAccountProvider) throws ConnectorValidationException {
		if (StringUtils.isEmpty(name())) {
			throw new ConnectorValidationException("External storage name must be non-empty.");
		}

		if (StringUtils.isEmpty(credentialsName())) {
			throw new ConnectorValidationException("Credentials name must be non-empty.");
		}

		try {
			// A missing account shows up as null rather than an exception, so both cases are
			// turned into validation errors.
			ExternalCredentials externalAccount = externalAccountProvider.getExternalCredentials(credentialsName());
			if (externalAccount == null) {
				throw new ConnectorValidationException("Could not find the referenced credentials.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to load the referenced credentials.", e);
		}

		if (StringUtils.isEmpty(bucketName())) {
			throw new ConnectorValidationException("Repository or bucket name must be non-empty.");
		}
	}

	@Override
	public void testConnection(IClientProvider clientProvider) throws ConnectorValidationException {
		try {
			// Tests access to the bucket under the normalized prefix, and reports any client or
			// storage failure as a validation error with the same message.
			clientProvider.createClient(this).testConnection(bucketName(), uploadPathPrefix());
		} catch (ProjectConfigurationException | RepositoryException | StorageException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Returns false instead of failing when the incremental scan store has not been created yet;
	 * this is recognized only by the exception message text, so changing that message breaks the
	 * check.
	 */
	@Override
	public boolean handleChangedPath(
			SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier, String newPathToScan
	) throws StorageException {
		try {
			// The key is added while the incremental scan lock is held, so it does not race with a
			// running scan.
			archiveIndexSupplier.get()
					.runWithIncrementalScanLock(lockedIndex -> lockedIndex.addKeysForIncrementalScan(
							Collections.singleton(newPathToScan)
					));
			return true;
		} catch (StorageException e) {
			if (e.getMessage().contains("No schema entry for store")) {
				// the store for the incremental scan does not exist (yet)
				return false;
			}
			throw e;
		}
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverClass() {
		return S3ChangeRetriever.class;
	}

	@Override
	public String repositoryOrBucketName() {
		return bucketName();
	}

	@Override
	public String id() {
		return name();
	}

}
