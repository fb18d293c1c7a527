/*
 * Defines the user-facing S3 connector options and turns them into trigger parameters,
 * per-connector index names, validation and connection checks. Bucket, key prefixes, include and
 * exclude key patterns and the credentials-process flag are copied into the trigger under
 * hyphenated parameter names. Validation requires a bucket. The connection check compares the
 * bucket with any bucket in the repository URI, then builds a client and validates credentials and
 * bucket. Subclasses reuse the protected fields through the protected constructor.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.s3.CredentialsProcess;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3UriParser;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Descriptor of the S3 connector, providing its configuration options and triggers.
 */
@ConnectorDescriptor
public class S3RepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase<S3RepositoryInfo> {

	/**
	 * Thrown by validate when the bucket name is null or empty.
	 */
	static final String EMPTY_BUCKET_ERROR_MESSAGE = "Bucket name must not be empty";
	public static final String BUCKET_OPTION = "Bucket";
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";
	public static final String USE_CREDENTIALS_PROCESS_OPTION = "Use Credentials Process";

	/**
	 * Starts empty, so validate fails until a bucket is configured.
	 */
	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from. Replaces bucket name given in the URI in the account, if an s3-style URI was chosen.")
	protected String bucketName = "";

	@ConfigExposed(name = KEY_PREFIXES_OPTION, description = "Strings indicating the prefixes to be used when fetching keys from the bucket. Separate multiple strings with a comma.")
	protected List<String> keyPrefixes = new ArrayList<>();

	/**
	 * Defaults to *.zip, so only zip keys are considered unless configured otherwise.
	 */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be used for finding archive files from the bucket. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	protected List<String> includedKeyPatterns = new ArrayList<>(List.of("*.zip"));

	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be excluded from the bucket. Keys will be matched case-insensitively.")
	protected List<String> excludedKeyPatterns = new ArrayList<>();

	@ConfigExposed(name = USE_CREDENTIALS_PROCESS_OPTION, description = "If this option is enabled, the credentials process configured in global settings will be used for authentication, ignoring the username and password from the account.")
	protected boolean useCredentialsProcess = false;

	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3);
	}

	/**
	 * Lets subclasses register a different connector type while keeping these S3 options.
	 */
	protected S3RepositoryConnectorDescriptor(ERepositoryConnector connectorType) {
		super(connectorType);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Base parameters are set first; the S3 options are then added, with each list wrapped by
		// ITriggerParameter.of.
		super.setCommonParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter("bucket-name", bucketName);
		triggerBuilder.setTriggerParameter("use-credentials-process", useCredentialsProcess);
		triggerBuilder.setTriggerParameter("key-include-pattern", ITriggerParameter.of(includedKeyPatterns));
		triggerBuilder.setTriggerParameter("key-exclude-pattern", ITriggerParameter.of(excludedKeyPatterns));
		triggerBuilder.setTriggerParameter("key-prefix", ITriggerParameter.of(keyPrefixes));
	}

	@Override
	protected void createArchiveIndex(IIndexCreator indexCreator) {
		// Both project indexes are named per connector. For identifier repo1 the cache index is
		// repo1-s3-commit-resolution-cache.
		indexCreator.createProjectIndex(S3ArchiveIndex.class,
				S3ArchiveIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(S3CommitResolutionCacheIndex.class,
				repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
		// The target names must match those used in createArchiveIndex, so the trigger's generic
		// index names resolve to this connector's indexes.
		triggerBuilder.renameIndex("s3-archive-content", S3ArchiveIndex.createIndexName(repositoryIdentifier));
		triggerBuilder.renameIndex("s3-commit-resolution-cache", repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The bucket is checked before super.validate(), so an empty bucket is reported first.
		if (StringUtils.isEmpty(bucketName)) {
			throw new ConnectorValidationException(EMPTY_BUCKET_ERROR_MESSAGE);
		}
		super.validate();
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(getRepositoryUri());
		String bucket = parsedUri.getBucket();
		// A bucket in the URI only matters when it is non-empty; an empty one skips the
		// comparison.
		if (!StringUtils.isEmpty(bucket) && !bucket.equals(getRepositoryOrBucketName())) {
			throw new ConnectorValidationException("Mismatching bucket in repository URL. Expected bucket '%s' but " +
					"found '%s'".formatted(getRepositoryOrBucketName(), bucket));
		}
		try {
			S3ArtifactStore artifactStore = getClient();
			artifactStore.validateCredentials();
			// Credentials are checked before the bucket, and any S3Exception from either check
			// becomes a ConnectorValidationException.
			artifactStore.validateBucket(bucket, keyPrefixes);
		} catch (S3Exception exception) {
			throw new ConnectorValidationException(exception);
		}
	}

	@Override
	protected String getRepositoryOrBucketName() {
		// The configured bucket serves as the repository-or-bucket name for the base class and for
		// checkConnection.
		return bucketName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return S3ChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return S3ContentUpdater.class;
	}

	@TestOnly
	void setBucketNameForTesting(String bucketName) {
		this.bucketName = bucketName;
	}

	@TestOnly
	void useCredentialsProcessForTesting() {
		this.useCredentialsProcess = true;
	}

	/**
	 * Returns a new, empty info object on each call.
	 */
	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return new S3RepositoryInfo();
	}

	@Override
	protected S3ArtifactStore getClient() throws ConnectorValidationException {
		try {
			ExternalCredentials credentials = resolveExternalCredentials();
			CredentialsProcess credentialsProcess = null;
			// The credentials process is read from the global server options only when the option
			// is on; otherwise null is passed with the account credentials.
			if (this.useCredentialsProcess) {
				credentialsProcess = CredentialsProcess.readFromServerOptions(
						getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
			}
			return S3ArtifactStore.createS3ArtifactStore(credentials, credentialsProcess);
		} catch (StorageException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		// After the base data is stored, the lookup key parsed from the repository URI is mapped
		// to this connector's trigger.
		storeUrlToTriggerMapping(projectStorageSystem, S3UriParser.parseUri(getRepositoryUri()).toLookupKey());
	}
}
