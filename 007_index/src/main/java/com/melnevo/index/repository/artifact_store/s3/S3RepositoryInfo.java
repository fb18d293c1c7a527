package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.s3.CredentialsProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Information about the inspected S3 storage, passed to pipeline steps. */
public class S3RepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/** The name of the bucket to access. */
	protected static final String BUCKET_NAME = "bucket-name";

	/** The name of the parameter for specifying which key prefixes to use. */
	protected static final String KEY_PREFIX_PARAMETER = "key-prefix";

	/** The name of the parameter for specifying which keys to include in the analysis based on a pattern. */
	protected static final String INCLUDED_KEY_PATTERN_PARAMETER = "key-include-pattern";

	/** The name of the parameter for specifying which keys to exclude from the analysis based on a pattern. */
	protected static final String EXCLUDED_KEY_PATTERN_PARAMETER = "key-exclude-pattern";

	/** The name of the parameter for specifying whether to fetch the credentials via an external process. */
	static final String USE_CREDENTIALS_PROCESS_PARAMETER = "use-credentials-process";

	/** The name of the bucket to access. */
	@StepParameter(BUCKET_NAME)
	private String bucketName;

	/** Whether the credentials process should be used to fetch the credentials. */
	@StepParameter(USE_CREDENTIALS_PROCESS_PARAMETER)
	private boolean useCredentialsProcess;

	/** The key prefixes of the objects to process. */
	@StepParameter(value = KEY_PREFIX_PARAMETER, optional = true)
	private final List<String> keyPrefixes = new ArrayList<>();

	/** The patterns keys must match in order to be processed. */
	@StepParameter(value = INCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> includedKeyPatterns = new ArrayList<>();

	/** The patterns of keys that are excluded from processing. */
	@StepParameter(value = EXCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> excludedKeyPatterns = new ArrayList<>();

	/** Mapping from repository key to transient information about its archive from the server. */
	@IndexAccess(indexName = "s3-archive-content", value = EIndexAccessMode.READ_WRITE)
	private S3ArchiveIndex s3ArchiveIndex;

	/** Mapping from commit info to git commit. */
	@IndexAccess(indexName = "s3-commit-resolution-cache", value = EIndexAccessMode.READ_WRITE)
	protected S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex;

	/** Mapping from object keys to contained files. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private S3GlobalArchiveContentIndex s3GlobalArchiveContentIndex;
	/**
	 * Read-only access to the server options, from which the credentials process is read when it
	 * is enabled.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * The credentials process. Null if the credentials process should not be used.
	 */
	private @Nullable CredentialsProcess credentialsProcess = null;

	/**
	 * Replaces both per-repository indexes with fresh in-memory stores, so nothing written through
	 * them is persisted.
	 */
	@Override
	public void initializeInMemoryIndexes() {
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
	public List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	/**
	 * Reads the "Bucket" option of the connector configuration; the result is null when that
	 * option is not set.
	 */
	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		bucketName = connectorConfiguration.getOptionValue("Bucket");
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryOrBucketName) {
		this.bucketName = repositoryOrBucketName;
	}

	/**
	 * Each option is split on commas and newlines and appended to the existing lists, so calling
	 * this twice duplicates entries. A missing option becomes the empty string, which splits into
	 * a single empty entry, for example "a,b\nc" gives three patterns and an unset option gives
	 * [""].
	 */
	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		String includedKeysPattern = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Included Key Patterns"));
		String excludedKeysPattern = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Excluded Key Patterns"));
		String includedKeyPrefixes = StringUtils.emptyIfNull(connectorConfiguration.getOptionValue("Key Prefixes"));

		includedKeyPatterns.addAll(Arrays.asList(includedKeysPattern.split("[,\\n]")));
		excludedKeyPatterns.addAll(Arrays.asList(excludedKeysPattern.split("[,\\n]")));
		keyPrefixes.addAll(Arrays.asList(includedKeyPrefixes.split("[,\\n]")));
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public void addKeyPrefix(String keyPrefix) {
		keyPrefixes.add(keyPrefix);
	}

	/** Sets the archive index. */
	public void setS3ArchiveIndex(S3ArchiveIndex s3ArchiveIndex) {
		this.s3ArchiveIndex = s3ArchiveIndex;
	}

	private void setS3CommitResolutionCacheIndex(S3CommitResolutionCacheIndex commitResolutionCacheIndex) {
		this.s3CommitResolutionCacheIndex = commitResolutionCacheIndex;
	}

	public List<String> getIncludedKeyPatterns() {
		return includedKeyPatterns;
	}

	public List<String> getKeyPrefixes() {
		return keyPrefixes;
	}

	/**
	 * Any value other than "true" (ignoring case), including a missing option, disables the
	 * credentials process.
	 */
	public void setUseCredentialsProcess(ConnectorConfiguration config) {
		useCredentialsProcess = Boolean.parseBoolean(config.getOptionValue("Use Credentials Process"));
	}

	/**
	 * The credentials process is resolved after the base class has completed its information, so
	 * it reflects the current flag each time this runs.
	 */
	@Override
	public void completeInfo(ExternalCredentials externalCredentials, String pathSuffix,
							 ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException, ProjectConfigurationException {
		super.completeInfo(externalCredentials, pathSuffix, externalCredentialsIndex);
		initCredentialsProcess();
	}

	/**
	 * Clears the credentials process when the flag is off, so a value left over from an earlier
	 * call is not reused.
	 */
	private void initCredentialsProcess() throws StorageException, ProjectConfigurationException {
		if (useCredentialsProcess) {
			credentialsProcess = CredentialsProcess.readFromServerOptions(serverOptionIndex);
		} else {
			credentialsProcess = null;
		}
	}

	public @Nullable CredentialsProcess getCredentialsProcess() {
		return credentialsProcess;
	}

	/**
	 * Example output: bucket 'b' with key prefixes ['p1', 'p2'].
	 */
	public String getTargetAsStringForLogging() {
		return "bucket '%s' with key prefixes %s".formatted(this.bucketName, getKeyPrefixesAsStringForLogging());
	}

	private String getKeyPrefixesAsStringForLogging() {
		return "[" + getKeyPrefixes().stream().map(StringUtils::surroundWithSingleQuotes)
				.collect(Collectors.joining(", ")) + "]";
	}
}
