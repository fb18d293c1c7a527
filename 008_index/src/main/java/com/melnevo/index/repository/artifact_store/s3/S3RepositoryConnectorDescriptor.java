/*
 * Describes the configuration of an S3 connector: the bucket, key prefixes, include and exclude
 * key patterns with their pattern type, and whether the global credentials process replaces the
 * account credentials. setConnectorParameters copies these options into trigger parameters under
 * the names that S3RepositoryInfo reads as step parameters. createArchiveIndex and
 * renameArchiveIndex create the per-connector archive and commit-resolution cache indexes and
 * point the trigger's placeholders at those same names. validate, checkConnection and getClient
 * check the settings and reach the bucket through an S3ArtifactStore, and storing the
 * configuration also records a lookup from the repository URI to this connector.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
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
 * {@link IRepositoryConnectorDescriptor} for S3 repositories.
 */
@ConnectorDescriptor
public class S3RepositoryConnectorDescriptor
		extends ArtifactStoreRepositoryConnectorDescriptorBase<S3RepositoryInfo> {

	/**
	 * Message thrown by validate when no bucket name is set.
	 */
	static final String EMPTY_BUCKET_ERROR_MESSAGE = "Bucket name must not be empty";

	/**
	 * UI option defining the S3 bucket name.
	 */
	public static final String BUCKET_OPTION = "Bucket";

	/**
	 * UI option defining which key prefixes to include when fetching keys in a bucket.
	 */
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";

	/**
	 * UI option defining which keys to include when fetching keys in a bucket.
	 *
	 * @see EPatternType
	 */
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";

	/**
	 * UI option defining which keys to exclude when fetching keys in a bucket.
	 *
	 * @see EPatternType
	 */
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";

	/**
	 * UI option defining how keys to include/exclude are described.
	 *
	 * @see EPatternType
	 */
	public static final String KEY_PATTERN_TYPE_OPTION = "Key Pattern Type";

	/**
	 * UI option for additional authentication via a credentials process.
	 */
	public static final String USE_CREDENTIALS_PROCESS_OPTION = "Use Credentials Process";

	/**
	 * Fixed path used to store uploaded archives.
	 */
	protected static final String ARCHIVE_DIRECTORY = "__archive__";

	/**
	 * Starts empty, so validate fails until a bucket is configured.
	 */
	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from. Replaces bucket name given in the URI in the account, if an s3-style URI was chosen.", required = true)
	protected String bucketName = "";

	@ConfigExposed(name = KEY_PREFIXES_OPTION, description =
			"Strings indicating the prefixes to be used when fetching keys from the bucket. Separate multiple strings with a comma.")
	protected List<String> keyPrefixes = new ArrayList<>();

	@ConfigExposed(name = KEY_PATTERN_TYPE_OPTION, description =
			"Controls how included/excluded key patterns are interpreted. "
					+ "They are either specified as Glob-style patterns "
					+ "with wildcards (*, **, ?) and case-insensitive matching, "
					+ "or specified as regular expressions with case-sensitive matching.")
	protected EPatternType keyPatternType = EPatternType.ANT;

	/**
	 * By default matches keys ending in .zip at any depth.
	 */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Patterns describing the keys to be used for finding archive files from the bucket. The pattern type is controlled by `"
			+ KEY_PATTERN_TYPE_OPTION + "`. Separate multiple patterns with comma or newline.")
	protected List<String> includedKeyPatterns = new ArrayList<>(List.of("**.zip"));

	/**
	 * The default exclusion keeps keys under ARCHIVE_DIRECTORY out of the matched keys, so
	 * archives stored there are not picked up.
	 */
	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Patterns describing the keys to be excluded from the bucket. The pattern type is controlled by `"
			+ KEY_PATTERN_TYPE_OPTION + "`.")
	protected List<String> excludedKeyPatterns = new ArrayList<>(List.of(ARCHIVE_DIRECTORY + "/**"));

	@ConfigExposed(name = USE_CREDENTIALS_PROCESS_OPTION, description =
			"If this option is enabled, "
					+ "the credentials process configured in global settings will be used for authentication, "
					+ "ignoring the username and password from the account.")
	protected boolean useCredentialsProcess = false;

	/**
	 * Constructor.
	 */
	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3);
		// Runs after the field initializers above, which Java executes right after the super call,
		// so every exposed field already holds its default.
		autoExpose();
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Base parameters are set first. Each S3 value is then stored under the S3RepositoryInfo
		// constant that its matching @StepParameter field reads, so renaming either side breaks
		// the binding.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.BUCKET_NAME, bucketName);
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.USE_CREDENTIALS_PROCESS_PARAMETER, useCredentialsProcess);
		// List and enum values are wrapped with ITriggerParameter.of, while the bucket name and
		// the boolean flag are passed directly.
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.INCLUDED_KEY_PATTERN_PARAMETER,
				ITriggerParameter.of(includedKeyPatterns));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.EXCLUDED_KEY_PATTERN_PARAMETER,
				ITriggerParameter.of(excludedKeyPatterns));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.KEY_PATTERN_TYPE_PARAMETER,
				ITriggerParameter.of(keyPatternType));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.KEY_PREFIX_PARAMETER, ITriggerParameter.of(keyPrefixes));
	}

	@Override
	protected void createArchiveIndex(IIndexCreator indexCreator) {
		// Both index names are derived from connectorIdentifier, which gives each connector its
		// own archive index and commit-resolution cache index.
		indexCreator.createProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(S3CommitResolutionCacheIndex.class,
				S3CommitResolutionCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
		// The placeholders are replaced with the same names that createArchiveIndex uses, so the
		// trigger refers to the indexes created there; the two methods must stay in step.
		triggerBuilder.resolveIndexNamePlaceholder("s3-archive-content-placeholder",
				S3ArchiveIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("s3-commit-resolution-cache",
				S3CommitResolutionCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The bucket check runs before the base validation, so a missing bucket is reported with
		// EMPTY_BUCKET_ERROR_MESSAGE ahead of any base error.
		if (StringUtils.isEmpty(bucketName)) {
			throw new ConnectorValidationException(EMPTY_BUCKET_ERROR_MESSAGE);
		}
		super.validate();
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// A bucket named in the repository URI must equal the configured one, and the check is
		// skipped when the URI names none. For example, URI bucket logs with configured bucket
		// data fails with "Expected bucket 'data' but found 'logs'".
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(getRepositoryUri());
		String bucket = parsedUri.getBucket();
		if (!StringUtils.isEmpty(bucket) && !bucket.equals(getRepositoryOrBucketName())) {
			throw new ConnectorValidationException(
					"Mismatching bucket in repository URL. Expected bucket '%s' but found '%s'".formatted(
							getRepositoryOrBucketName(), bucket));
		}
		try {
			// Credentials are validated before the bucket. The bucket check uses the bucket parsed
			// from the URI together with keyPrefixes, and any S3Exception is rethrown as a
			// ConnectorValidationException.
			S3ArtifactStore artifactStore = getClient();
			artifactStore.validateCredentials();
			artifactStore.validateBucket(bucket, keyPrefixes);
		} catch (S3Exception exception) {
			throw new ConnectorValidationException(exception);
		}
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	protected EPatternType getExcludePatternType() {
		return keyPatternType;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return S3ChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return S3ChangePersister.class;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// Casting through the raw Class type lets this class literal be returned under the bounded
		// wildcard type; the unchecked warning this causes is suppressed above.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) S3ContentUpdater.class;
	}

	/**
	 * Sets the bucket name for testing purposes.
	 */
	@TestOnly
	void setBucketNameForTesting(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * Enables use of credentials process for testing.
	 */
	@TestOnly
	void useCredentialsProcessForTesting() {
		this.useCredentialsProcess = true;
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		// Each call returns a new, empty S3RepositoryInfo; it is not filled from this descriptor's
		// fields.
		return new S3RepositoryInfo();
	}

	@Override
	protected S3ArtifactStore getClient() throws ConnectorValidationException {
		try {
			// The account is resolved again on every call, and a new S3ArtifactStore is created
			// each time.
			ExternalAccount credentials = resolveExternalAccount();
			CredentialsProcess credentialsProcess = null;
			// The credentials process is read from the global server option index only when the
			// option is enabled; otherwise null is passed along with the account.
			if (useCredentialsProcess) {
				credentialsProcess = CredentialsProcess.readFromServerOptions(
						getContext().getGlobalStorageSystem()
								.openGlobalIndex(
										ServerOptionIndex.class));
			}
			return S3ArtifactStore.createS3ArtifactStore(credentials, credentialsProcess);
		} catch (StorageException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Stores the connector configuration in the project's user space. In addition to calling the base method, this method will store an additional configuration
	 * to provide a mapping of AWS S3 URIs to S3 project configurations.
	 */
	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// The base configuration is stored first. Then the lookup key that S3UriParser derives
		// from the repository URI is mapped to this connector.
		super.storeConfigurationDataInternal(projectStorageSystem);
		storeUrlToTriggerMapping(projectStorageSystem, S3UriParser.parseUri(getRepositoryUri()).toLookupKey());
	}

}
