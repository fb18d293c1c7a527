/*
 * Holds the file system artifact store's step parameters (base path and include pattern) and the
 * indexes the steps read and write. The configurator's descriptor writes trigger parameters under
 * the two names declared here, and the matching @StepParameter fields receive them on the step
 * side. Only one include pattern exists, and it is used as an Ant pattern to select artifact keys.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactIncludeExcludePatterns;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.util.Collections;

import org.solmerio.engine.persistence.store.mem.InMemoryStore;

public class FileSystemExternalStorageRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/**
	 * These names must match the ones the configurator's setConnectorParameters writes, or the
	 * fields below stay unset.
	 */
	static final String INCLUDED_PATHS_PATTERN_PARAMETER = "included-paths-pattern";
	static final String BASE_PATH_PARAMETER = "base-path";

	/**
	 * The index holding the commit resolution cache.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private FileSystemCommitResolutionCacheIndex fileSystemCommitResolutionCacheIndex;

	/**
	 * The index holding the file system archive.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private FileSystemArchiveIndex fileSystemArchiveIndex;

	/**
	 * The global index holding the entire file system archive content.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private FileSystemGlobalArchiveContentIndex fileSystemGlobalArchiveContentIndex;

	/**
	 * The global server option index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Ant pattern of the paths to include.
	 */
	@StepParameter(INCLUDED_PATHS_PATTERN_PARAMETER)
	private String includedPathsPattern;

	/**
	 * The base path for the file system access.
	 */
	@StepParameter(BASE_PATH_PARAMETER)
	private String basePath;

	/**
	 * Used on the step side, where the annotated fields are injected.
	 */
	public FileSystemExternalStorageRepositoryInfo() {
		// Fields are filled from the step parameters.
	}

	/**
	 * Used by the configurator, which only knows the pattern here; basePath stays null in such an
	 * instance.
	 */
	public FileSystemExternalStorageRepositoryInfo(String includedPathsPattern) {
		this.includedPathsPattern = includedPathsPattern;
	}

	public String getBasePath() {
		return basePath;
	}

	public ServerOptionIndex getServerOptionIndex() {
		return serverOptionIndex;
	}

	@Override
	public ExternalCredentials getExternalAccount() {
		// Depends on basePath, so it is only meaningful on an instance filled from step
		// parameters.
		return FileSystemExternalStorageConfigurator.createFileSystemExternalStorageCredentials(this.getBasePath());
	}

	@Override
	protected void initializeBackendInMemoryIndexes() {
		// Replaces the two project indexes with in-memory stores; the global archive content index
		// is left unchanged.
		fileSystemCommitResolutionCacheIndex = new FileSystemCommitResolutionCacheIndex(new InMemoryStore());
		fileSystemArchiveIndex = new FileSystemArchiveIndex(new InMemoryStore());
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return fileSystemCommitResolutionCacheIndex;
	}

	@Override
	protected FileSystemArchiveIndex getArchiveIndex() {
		return fileSystemArchiveIndex;
	}


	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return fileSystemGlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		// There is no bucket or repository level, so the name is always empty.
		return "";
	}

	@Override
	public ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns() {
		return ArtifactIncludeExcludePatterns.createWithIncludedPathsPatterns(Collections.singletonList(includedPathsPattern),
				EPatternType.ANT);
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration fileSystemExternalStorageConfiguration) {
		// Nothing to do
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryOrBucketName) {
		// Nothing to do
	}

	/**
	 * Patterns come only from the included-paths-pattern step parameter, so configuration patterns
	 * are ignored.
	 */
	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration externalStorageConfiguration) {
		// Nothing to do
	}

}
