/*
 * Holds the parameters and index handles for the Artifactory trigger steps, extending the artifact
 * store base with Artifactory options. Its parameter keys are the ones
 * ArtifactoryRepositoryConnectorDescriptor sets on the trigger, and its pattern lists can also be
 * filled from a ConnectorConfiguration using the descriptor's option display names. The base class
 * reaches the archive, global archive content and commit-resolution-cache indexes through the
 * overridden getters. initializeInMemoryIndexes swaps the two project indexes for in-memory ones.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Additional info needed by Artifactory repositories.
 */
public class ArtifactoryRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	public static final String PUBLIC_CONTEXT_PATH_PARAMETER = "public-context-path";
	public static final String NAME_SEARCH_PATTERN_PARAMETER = "name-search-pattern";
	public static final String PATH_SEARCH_PATTERN_PARAMETER = "path-search-pattern";
	public static final String ZIP_EXCLUDE_PATTERN_PARAMETER = "zip-exclude-pattern";
	public static final String FULL_SCAN_INTERVAL_PARAMETER = "full-scan-interval";

	/**
	 * The name of the repository to read from.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * The path which will be used to publicly access Artifactory. If Artifactory is accessible on the root of the server leave empty.
	 */
	@StepParameter(value = PUBLIC_CONTEXT_PATH_PARAMETER, optional = true)
	private String publicContextPath;

	public String getPublicContextPath() {
		return publicContextPath;
	}

	public void setPublicContextPath(String publicContextPath) {
		this.publicContextPath = publicContextPath;
	}

	/**
	 * These final lists are never replaced; setIncludeAndExcludePatterns adds to whatever they
	 * already hold.
	 */
	@StepParameter(value = NAME_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> nameSearchPatterns = new ArrayList<>();

	@StepParameter(value = PATH_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> pathSearchPatterns = new ArrayList<>();

	@StepParameter(value = ZIP_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> zipExcludePatterns = new ArrayList<>();

	/**
	 * Holds 0, the default for a long field, until a value is assigned.
	 */
	@StepParameter(value = FULL_SCAN_INTERVAL_PARAMETER, optional = true)
	private long fullScanIntervalInSeconds;

	/**
	 * Archive index which stores archive information.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-archive-content")
	protected ArtifactoryArchiveIndex artifactoryArchiveIndex;

	/** Index storing all commits and file hashes contained in any archive. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private ArtifactoryGlobalArchiveContentIndex artifactoryGlobalArchiveContentIndex;

	/**
	 * Generic index name, which the descriptor's renameArchiveIndex maps to a per-repository name.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-commit-resolution-cache")
	protected ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex;

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return artifactoryCommitResolutionCacheIndex;
	}

	private void setArtifactoryArchiveIndex(ArtifactoryArchiveIndex artifactoryArchiveIndex) {
		this.artifactoryArchiveIndex = artifactoryArchiveIndex;
	}

	private void setArtifactoryCommitResolutionCacheIndex(
			ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex) {
		this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
	}

	@Override
	protected ArtifactoryArchiveIndex getArchiveIndex() {
		return artifactoryArchiveIndex;
	}

	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return artifactoryGlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	public List<String> getExcludePatterns() {
		return zipExcludePatterns;
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		// Reads the value stored under the descriptor's Repository option display name, not under
		// the repository-name step parameter key.
		this.repositoryName = connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.REPOSITORY_OPTION);
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// emptyIfNull keeps split from ever being called on a missing option value.
		String nameSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.NAME_SEARCH_PATTERN_OPTION));
		String pathSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PATH_SEARCH_PATTERN_OPTION));
		String zipExcludePattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.ZIP_EXCLUDE_PATTERN_OPTION));
		// Each value is split on commas and newlines, so "*.zip,*.jar" becomes *.zip and *.jar. A
		// missing option becomes the empty string, which splits into one empty entry, and a
		// leading or doubled separator also leaves empty entries, while String.split drops
		// trailing ones.
		nameSearchPatterns.addAll(Arrays.asList(nameSearchPattern.split("[,\\n]")));
		pathSearchPatterns.addAll(Arrays.asList(pathSearchPattern.split("[,\\n]")));
		zipExcludePatterns.addAll(Arrays.asList(zipExcludePattern.split("[,\\n]")));
	}

	@Override
	public void initializeInMemoryIndexes() {
		// Only the archive and commit-resolution-cache indexes get in-memory stores; the global
		// archive content index keeps whatever it already held.
		setArtifactoryArchiveIndex(new ArtifactoryArchiveIndex(new InMemoryStore()));
		setArtifactoryCommitResolutionCacheIndex(new ArtifactoryCommitResolutionCacheIndex(new InMemoryStore()));
	}

	public List<String> getNameSearchPatterns() {
		// Returns a filtered list without empty entries, such as the single empty string that a
		// missing option splits into.
		return CollectionUtils.filter(nameSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	public List<String> getPathSearchPatterns() {
		return CollectionUtils.filter(pathSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	public long getFullScanIntervalInSeconds() {
		return fullScanIntervalInSeconds;
	}
}
