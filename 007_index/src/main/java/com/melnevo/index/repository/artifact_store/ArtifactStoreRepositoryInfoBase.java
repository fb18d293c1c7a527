package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.revision_interpretation.IRevisionInterpretation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base repository info for file-based artifact stores.
 */
public abstract class ArtifactStoreRepositoryInfoBase {

	public static final String FOREIGN_REPOSITORY_IDENTIFIER = "foreign-repository-identifier";

	/** Name of the foreign commit tree index included in this step. */
	public static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";

	/** Parameter name for the branch extraction pattern. */
	public static final String BRANCH_EXTRACTION_PATTERN_PARAMETER = "branch-extraction-pattern";

	/** Parameter name for the repository extraction pattern. */
	public static final String REPOSITORY_EXTRACTION_PATTERN_PARAMETER = "repository-extraction-pattern";

	/** Parameter name for the timestamp extraction pattern. */
	public static final String TIMESTAMP_EXTRACTION_PATTERN_PARAMETER = "timestamp-extraction-pattern";

	/** Parameter name for the timestamp interpretation. */
	public static final String TIMESTAMP_INTERPRETATION_PARAMETER = "timestamp-interpretation";

	/** Parameter name for the prefix extraction pattern. */
	public static final String PREFIX_EXTRACTION_PATTERN_PARAMETER = "prefix-extraction-pattern";

	/** Parameter name for ignoring errors related to extraction of branch / repository names. */
	public static final String IGNORE_EXTRACTION_FAILURES_PARAMETER = "ignore-extraction-failures";

	/** Parameter name for the option to ignore artifact changes older that the specified days */
	public static final String IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER = "ignore-changes-older-than-days";

	/**
	 * Parameter name for the option to filter out duplicate archives within a revision.
	 */
	public static final String FILTER_DUPLICATE_ARCHIVES_PER_REVISION = "filter-duplicate-archives-per-revision";

	/** Pattern of files categorized as zip, which will only be downloaded if one of the given regexes match. */
	public static final String REQUIRED_ZIP_FILE_PATTERN = "required-zip-file-pattern";

	/** The pattern used to determine the branch for an artifact. */
	@StepParameter(value = BRANCH_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String branchExtractionPattern;

	/** The optional regular expression used to extract the branch name from an item path. */
	private PatternBasedItemPathExtractor branchExtractor;

	/** The pattern used to determine the repository for an artifact. */
	@StepParameter(value = REPOSITORY_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String repositoryExtractionPattern;

	/** The optional regular expression used to determine the repository name. */
	private PatternBasedItemPathExtractor repositoryExtractor;

	/** The optional pattern used to extract the revision from an item. */
	@StepParameter(value = TIMESTAMP_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String timestampExtractionPattern;

	/** A descriptor that defines how to extract the timestamp / revision from an item. */
	@StepParameter(value = TIMESTAMP_INTERPRETATION_PARAMETER, optional = true)
	private String timestampInterpretation;

	/**
	 * The optional pattern to extract the "slice prefix" out of bucket keys.
	 */
	@StepParameter(value = PREFIX_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String prefixExtractionPattern;

	/** Optional, regular expression used to determine the file prefix. */
	private PatternBasedItemPathExtractor prefixExtractor;

	@StepParameter(value = IGNORE_EXTRACTION_FAILURES_PARAMETER, optional = true)
	private boolean ignoreExtractionFailures;

	/** Index of the branch analysis progress states. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	@StepParameter(value = FILTER_DUPLICATE_ARCHIVES_PER_REVISION, optional = true)
	private boolean filterDuplicateArchivesPerRevision = false;

	/** Regexes of which at least one must match a zip file for it to be downloaded. */
	@StepParameter(value = REQUIRED_ZIP_FILE_PATTERN, optional = true)
	private final List<String> requiredZipFilePatterns = new ArrayList<>();

	@StepParameter(value = IGNORE_CHANGES_OLDER_THAN_DAYS_PARAMETER, optional = true)
	private Integer ignoreChangesOlderThanDays = null;

	/** Backend credentials specified by the user. */
	private ExternalCredentials externalCredentials;

	/** The suffix of the path of items that should be documented. */
	private String pathSuffix;

	/** Index of external credentials. **/
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The configuration for the current project. */
	private ProjectConfiguration projectConfiguration;

	/** Identifier of the foreign repository connector. */
	@StepParameter(value = FOREIGN_REPOSITORY_IDENTIFIER, optional = true)
	private String foreignRepositoryIdentifier;

	/** Index of the foreign commit tree. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = FOREIGN_COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex foreignCommitTreeIndex;

	private ICommitTree loadedTree;

	protected String getForeignRepositoryIdentifier() {
		return foreignRepositoryIdentifier;
	}

	/** Sets the current project configuration */
	public void setProjectConfiguration(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	/** Completes initialization. */
	public void completeInfo(ExternalCredentials externalCredentials, String pathSuffix,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException, ProjectConfigurationException {
		this.externalCredentials = externalCredentials;
		this.externalCredentialsIndex = externalCredentialsIndex;
		// Empty strings are turned into null here so that every later null check treats an empty
		// parameter as unset. Without this, an empty pattern would be compiled and used as a real
		// extractor.
		this.pathSuffix = StringUtils.nullIfEmpty(pathSuffix);
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);
		repositoryExtractionPattern = StringUtils.nullIfEmpty(repositoryExtractionPattern);
	}

	/** Returns the external credentials. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Returns whether {@link #pathSuffix} is set or not. */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/** The path suffix (or null) of documented items. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Initializes the in-memory indexes of this repository info. */
	public abstract void initializeInMemoryIndexes();

	/** Parses the given tuple path and returns the branch name. */
	public String determineBranchName(String fullPath, String defaultBranchName)
			throws RepositoryException, ExtractionFailedException {

		// If no pattern is set, every path maps to the default branch and no extraction is
		// attempted.
		if (branchExtractionPattern == null) {
			return defaultBranchName;
		}

		// The extractor is compiled lazily on first use and then cached. A later change to the
		// pattern through the setter has no effect once this field is set.
		if (branchExtractor == null) {
			branchExtractor = PatternBasedItemPathExtractor.create(branchExtractionPattern, "branch name");
		}
		return branchExtractor.extractFrom(fullPath);
	}

	/** Parses the given tuple path and returns the repository name. */
	public Optional<String> determineRepository(String fullPath) throws RepositoryException {
		if (repositoryExtractionPattern == null) {
			return Optional.empty();
		}

		if (repositoryExtractor == null) {
			repositoryExtractor = PatternBasedItemPathExtractor.create(repositoryExtractionPattern, "repository name");
		}

		// A path that does not match the repository pattern yields an empty result instead of an
		// error. Only a pattern that fails to compile surfaces, as a RepositoryException.
		try {
			return Optional.of(repositoryExtractor.extractFrom(fullPath));
		} catch (ExtractionFailedException e) {
			return Optional.empty();
		}
	}

	/**
	 * Creates a timestamp resolver for objects of this repository type.
	 */
	public IArtifactStoreTimestampResolver createTimestampResolver() throws RepositoryException {
		// The built-in resolver should be used if no timestampExtractionPattern is
		// defined.
		if (timestampExtractionPattern == null) {
			return new RevisionFromItemCreationTimestampResolver();
		}
		// A new extractor is built on every call rather than being cached.
		// ignoreExtractionFailures is handed to the resolver, which decides whether a path that
		// does not match is skipped.
		PatternBasedItemPathExtractor revisionExtractor = PatternBasedItemPathExtractor.create(timestampExtractionPattern,
				"timestamp");
		return new ItemPathInterpretingTimestampResolver(revisionExtractor, compileRevisionInterpretation(),
				ignoreExtractionFailures);
	}

	/** Parses the given tuple path and returns the file prefix. */
	public Optional<String> determineFilePrefix(String fullPath) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		}

		if (prefixExtractor == null) {
			prefixExtractor = PatternBasedItemPathExtractor.create(prefixExtractionPattern, "prefix");
		}

		// As with repository extraction, a path that does not match gives an empty prefix rather
		// than failing.
		try {
			return Optional.of(prefixExtractor.extractFrom(fullPath));
		} catch (ExtractionFailedException e) {
			return Optional.empty();
		}
	}

	/** Instantiates the user selected revision interpretation. */
	private IRevisionInterpretation compileRevisionInterpretation() throws RepositoryException {
		// Callers must only reach this point when a timestamp pattern is configured, which
		// createTimestampResolver ensures.
		Preconditions.checkNotNull(timestampExtractionPattern);
		try {
			// The foreign commit tree is loaded once and then reused. This requires
			// foreignCommitTreeIndex to be set before the first call, or loading fails.
			if (loadedTree == null) {
				loadForeignCommitTree();
			}
			List<ConnectorConfiguration> connectors = getConnectorConfigurations();
			ERepositoryConnector foreignRepositoryConnectorType = null;
			// The foreign connector type is only resolved when an identifier is given. If the
			// identifier names no repository connector, configuration fails with a
			// RepositoryException. If no project configuration is set, the connector list is
			// empty, so any identifier fails.
			if (foreignRepositoryIdentifier != null) {
				foreignRepositoryConnectorType = ConnectorUtils.getRepositoryConnectorType(connectors, foreignRepositoryIdentifier)
						.orElseThrow(() -> new RepositoryException(
								"Connector with repository identifier " + foreignRepositoryIdentifier + " must be a repository connector."));
			}

			ERevisionInterpretationFactory.RevisionInterpretationParameters revisionInterpretationParameters = new ERevisionInterpretationFactory.RevisionInterpretationParameters(
					externalCredentialsIndex, foreignRepositoryConnectorType, foreignRepositoryIdentifier, loadedTree,
					getArtifactStoreCommitResolutionCacheIndex());

			return ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation,
					revisionInterpretationParameters);
		} catch (StorageException e) {
			// Storage failures while loading the tree or building parameters are reported as
			// repository errors to match the method's contract.
			throw new RepositoryException(e);
		}
	}

	private void loadForeignCommitTree() throws StorageException {
		CommitTreeIndex commitTreeIndex = foreignCommitTreeIndex;
		this.loadedTree = commitTreeIndex.loadTree();
	}

	/** Returns the artifact store cache index. */
	protected abstract ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex();

	/** Returns the archive index for the repository. */
	protected abstract <T extends ArchiveIndexBase> T getArchiveIndex();

	/** Returns the global archive content index for the repository. */
	protected abstract GlobalArchiveContentIndexBase getGlobalArchiveContentIndex();

	/** Returns the list of connector configurations in the current project */
	private List<ConnectorConfiguration> getConnectorConfigurations() {
		// Without a project configuration, for example in previews of a project that does not
		// exist yet, no connectors are known.
		if (projectConfiguration == null) {
			return Collections.emptyList();
		}
		return projectConfiguration.getConnectors();
	}

	/**
	 * This {@link Predicate} returns {@code true} whenever a file within a zip file should be ignored. Patterns with
	 * empty strings are ignored.
	 *
	 * @return a {@link Predicate} that returns {@code true} whenever a file within a zip file should be ignored
	 */
	public Predicate<SimpleArtifactStoreClientBase.ItemData> getZipExcludePredicate() {
		// Empty patterns are dropped before compiling. Each remaining Ant pattern must match the
		// whole full path, not just a part of it, to exclude an item.
		List<String> filteredPatterns = CollectionUtils.filter(getExcludePatterns(),
				pattern -> !StringUtils.isEmpty(pattern));
		// If no patterns remain, the predicate excludes nothing and avoids compiling any pattern.
		if (filteredPatterns.isEmpty()) {
			// Nothing to filter, so exclude nothing
			return item -> false;
		}
		List<Pattern> excludePatterns = CollectionUtils.map(filteredPatterns,
				pattern -> AntPatternUtils.convertPattern(pattern, false));

		return item -> {
			String fullPath = item.getFullPath();
			for (Pattern pattern : excludePatterns) {
				if (pattern.matcher(fullPath).matches()) {
					return true;
				}
			}
			return false;
		};
	}

	public abstract String getRepositoryOrBucketName();

    public abstract List<String> getExcludePatterns();

	/**
	 * The value is empty when the parameter was never set; 0 is a real value, distinct from unset.
	 */
	public Optional<Integer> getIgnoreChangesOlderThanDays() {
		return Optional.ofNullable(ignoreChangesOlderThanDays);
	}

	/** Sets Ant pattern for mapping file paths to branch names. */
	public void setBranchExtractionPattern(String branchExtractionPattern) {
		this.branchExtractionPattern = branchExtractionPattern;
	}

	/** Sets pattern for determining repository names. */
	@VisibleForTesting
	public void setRepositoryExtractionPattern(String repositoryExtractionPattern) {
		this.repositoryExtractionPattern = repositoryExtractionPattern;
	}

	/** Sets the timestampExtractionPattern. */
	public void setTimestampExtractionPattern(String timestampExtractionPattern) {
		this.timestampExtractionPattern = timestampExtractionPattern;
	}

	/** Sets the timestampInterpretation. */
	public void setTimestampInterpretation(String timestampInterpretation) {
		this.timestampInterpretation = timestampInterpretation;
	}

	public String getTimestampInterpretation() {
		return timestampInterpretation;
	}

	/** Sets prefixExtractionPattern. */
	public void setPrefixExtractionPattern(String prefixExtractionPattern) {
		this.prefixExtractionPattern = prefixExtractionPattern;
	}

	public abstract void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration);

	public abstract void setRepositoryOrBucketName(String bucketName);

	public abstract void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration);

	/** Sets ignoreExtractionFailures. */
	public void setIgnoreExtractionFailures(boolean ignoreExtractionFailures) {
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	public boolean isFilterDuplicateArchivesPerRevision() {
		return filterDuplicateArchivesPerRevision;
	}

	public BranchAnalysisStateIndex getBranchAnalysisStateIndex() {
		return branchAnalysisStateIndex;
	}

	public CommitTreeIndex getForeignCommitTreeIndex() {
		return foreignCommitTreeIndex;
	}

	public void setForeignCommitTreeIndex(CommitTreeIndex foreignCommitTreeIndex) {
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	public String getBranchExtractionPattern() {
		return branchExtractionPattern;
	}

	/**
	 * @return the patterns that declare files for which we do download zip files only if one of them matches, otherwise
	 * this check is disabled.
	 */
	public List<Pattern> getRequiredZipFilePatterns() {
		// The patterns are compiled again as regular expressions on each call. An invalid regex
		// throws here, not when the parameter is set.
		return CollectionUtils.map(requiredZipFilePatterns, Pattern::compile);
	}

}
