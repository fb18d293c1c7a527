/*
 * Holds the S3 settings a trigger runs with: the bucket name, key prefixes, include and exclude
 * key patterns with their pattern type, and the credentials-process flag, all bound as step
 * parameters. It also holds the archive, commit-resolution cache, global archive content and
 * server option indexes it works with. The same fields can instead be filled from a
 * ConnectorConfiguration through setters that parse option strings. completeInfo must run after
 * the credentials-process flag is set, because that is when the credentials process is read from
 * the server option index; until then getCredentialsProcess returns null.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactIncludeExcludePatterns;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.s3.CredentialsProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Container for complete AWS S3 repository connection information, used during analysis trigger execution.
 */
public class S3RepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	protected static final String BUCKET_NAME = "bucket-name";
	protected static final String KEY_PREFIX_PARAMETER = "key-prefix";
	protected static final String INCLUDED_KEY_PATTERN_PARAMETER = "key-include-pattern";
	protected static final String EXCLUDED_KEY_PATTERN_PARAMETER = "key-exclude-pattern";
	static final String KEY_PATTERN_TYPE_PARAMETER = "key-pattern-type";
	static final String USE_CREDENTIALS_PROCESS_PARAMETER = "use-credentials-process";

	@StepParameter(BUCKET_NAME)
	private String bucketName;

	@StepParameter(USE_CREDENTIALS_PROCESS_PARAMETER)
	private boolean useCredentialsProcess;

	/**
	 * The lists are final, so setters and parsers append to them rather than replace them.
	 */
	@StepParameter(value = KEY_PREFIX_PARAMETER, optional = true)
	private final List<String> keyPrefixes;

	@StepParameter(value = INCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> includedKeyPatterns;

	@StepParameter(value = EXCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> excludedKeyPatterns;

	@StepParameter(value = KEY_PATTERN_TYPE_PARAMETER, optional = true)
	private EPatternType keyPatternType;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private S3ArchiveIndex s3ArchiveIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	protected S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private S3GlobalArchiveContentIndex s3GlobalArchiveContentIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Null until completeInfo runs with the flag enabled, and reset to null whenever it runs with
	 * the flag off.
	 */
	private @Nullable
	CredentialsProcess credentialsProcess;

	/**
	 * Should only be used by {@link com.melnevo.index.repository.connector.IRepositoryConnector} to create a dummy
	 * instance for getting the static {@link StepParameter} or by
	 * {@link com.melnevo.index.repository.connector.IRepositoryConnectorDescriptor} to test connections to the S3
	 * storage.
	 */
	public S3RepositoryInfo() {
		// Optional parameters start as empty lists with ANT matching; these values remain when
		// nothing else assigns the fields.
		includedKeyPatterns = new ArrayList<>();
		excludedKeyPatterns = new ArrayList<>();
		keyPrefixes = new ArrayList<>();
		keyPatternType = EPatternType.ANT;
		credentialsProcess = null;
	}

	@Override
	protected void initializeBackendInMemoryIndexes() {
		// Both indexes are backed by new InMemoryStore instances instead of persisted storage.
		setS3ArchiveIndex(new S3ArchiveIndex(new InMemoryStore()));
		setS3CommitResolutionCacheIndex(new S3CommitResolutionCacheIndex(new InMemoryStore()));
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return s3CommitResolutionCacheIndex;
	}

	@Override
	protected S3ArchiveIndex getArchiveIndex() {
		return s3ArchiveIndex;
	}

	@Override
	public S3GlobalArchiveContentIndex getGlobalArchiveContentIndex() {
		return s3GlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	public ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns() {
		// With no include patterns only exclusions apply, with no exclude patterns only inclusions
		// apply, and otherwise both apply. If both lists are empty, the first branch is taken with
		// an empty exclusion list.
		if (includedKeyPatterns.isEmpty()) {
			return ArtifactIncludeExcludePatterns.createWithExcludedPathsPatterns(excludedKeyPatterns, keyPatternType);
		} else if (excludedKeyPatterns.isEmpty()) {
			return ArtifactIncludeExcludePatterns.createWithIncludedPathsPatterns(includedKeyPatterns, keyPatternType);
		} else {
			return ArtifactIncludeExcludePatterns
					.createWithIncludedAndExcludedPathsPatterns(includedKeyPatterns, excludedKeyPatterns,
							keyPatternType);
		}
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		bucketName = connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.BUCKET_OPTION);
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryOrBucketName) {
		bucketName = repositoryOrBucketName;
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// Missing options become empty strings before they are split.
		String includedKeysPattern = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.INCLUDED_KEYS_PATTERN_OPTION));
		String excludedKeysPattern = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.EXCLUDED_KEYS_PATTERN_OPTION));
		String includedKeyPrefixes = StringUtils.emptyIfNull(
				connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.KEY_PREFIXES_OPTION));
		// Each option is split on commas and newlines and appended to the current list, so calling
		// this twice repeats the entries. For example, **.zip,**.jar adds **.zip and **.jar.
		// Entries are not trimmed.
		includedKeyPatterns.addAll(Arrays.asList(includedKeysPattern.split("[,\\n]")));
		excludedKeyPatterns.addAll(Arrays.asList(excludedKeysPattern.split("[,\\n]")));
		keyPrefixes.addAll(Arrays.asList(includedKeyPrefixes.split("[,\\n]")));

		String patternTypeValue = connectorConfiguration.getOptionValue(
				S3RepositoryConnectorDescriptor.KEY_PATTERN_TYPE_OPTION);
		// The pattern type changes only when the option is present. Enum.valueOf throws
		// IllegalArgumentException if the value names no EPatternType constant.
		if (patternTypeValue != null) {
			keyPatternType = EPatternType.valueOf(patternTypeValue);
		}
	}

	/**
	 * Adds an AWS S3 key prefix to this connection.
	 */
	public void addKeyPrefix(String keyPrefix) {
		keyPrefixes.add(keyPrefix);
	}

	/**
	 * @param s3ArchiveIndex to set
	 */
	public void setS3ArchiveIndex(S3ArchiveIndex s3ArchiveIndex) {
		this.s3ArchiveIndex = s3ArchiveIndex;
	}

	private void setS3CommitResolutionCacheIndex(S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex) {
		this.s3CommitResolutionCacheIndex = s3CommitResolutionCacheIndex;
	}

	public List<String> getKeyPrefixes() {
		// Returns the field itself, so any changes a caller makes show up in this info.
		return keyPrefixes;
	}

	/**
	 * Sets the useCredentialsProcess parameter based on the parsed configuration data.
	 */
	public void setUseCredentialsProcess(ConnectorConfiguration config) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing option
		// leaves the credentials process disabled.
		useCredentialsProcess = Boolean.parseBoolean(
				config.getOptionValue(S3RepositoryConnectorDescriptor.USE_CREDENTIALS_PROCESS_OPTION));
	}

	@Override
	public void completeInfo(ExternalAccount externalAccount, String pathSuffix,
			ExternalAccountIndex externalAccountIndex) throws StorageException, ProjectConfigurationException {
		// Base completion runs before the credentials process is read from the server option
		// index.
		super.completeInfo(externalAccount, pathSuffix, externalAccountIndex);
		initCredentialsProcess();
	}

	/**
	 * Reads the global option for credentials process from the server options, if the feature should be used.
	 */
	private void initCredentialsProcess() throws StorageException, ProjectConfigurationException {
		if (useCredentialsProcess) {
			// Read again on each completeInfo call, replacing any earlier value.
			credentialsProcess = CredentialsProcess.readFromServerOptions(serverOptionIndex);
		} else {
			credentialsProcess = null;
		}
	}

	/**
	 * Returns the credentials process if it was configured and is enabled.
	 */
	public @Nullable
	CredentialsProcess getCredentialsProcess() {
		return credentialsProcess;
	}

	public String getTargetAsStringForLogging() {
		// For example, bucket data with no prefixes gives "bucket 'data' with key prefixes []".
		return "bucket '%s' with key prefixes %s".formatted(bucketName, getKeyPrefixesAsStringForLogging());
	}

	/**
	 * Returns a string representation of the key prefixes for logging purposes.
	 *
	 * @return a string representation of the key prefixes
	 */
	private String getKeyPrefixesAsStringForLogging() {
		// Each prefix goes through surroundWithSingleQuotes, and the results are joined with a
		// comma and a space inside brackets; an empty list gives [].
		return "[" + getKeyPrefixes().stream().map(StringUtils::surroundWithSingleQuotes)
				.collect(Collectors.joining(", ")) + "]";
	}

}
