/*
 * Holds the settings and index handles an artifact-store connector needs to map stored item paths
 * onto branch names, repository names, file prefixes and commits. Settings arrive through the
 * @StepParameter fields or the setters, and indexes arrive through @IndexAccess injection or
 * initializeInMemoryIndexes. completeInfo then turns empty patterns into null, so the determine
 * methods treat a blank option as absent; each determine method builds its
 * PatternBasedItemPathExtractor on first use and reuses it afterwards. createCommitResolver builds
 * a RevisionInterpretationContext from the account index, the connectors chosen by
 * prepareForeignRepository, the foreign commit tree loaded once, and indexes that subclasses
 * provide along with the backend-specific name and patterns.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.RevisionInterpretationContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Implements base functions required for fetching artifacts from an artifact store such as Artifactory or S3.
 */
public abstract class ArtifactStoreRepositoryInfoBase {

	/**
	 * When set, prepareForeignRepository restricts revision interpretation to this one connector
	 * instead of all other repository connectors.
	 */
	public static final String FOREIGN_CONNECTOR_IDENTIFIER = "foreign-connector-identifier";
	public static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";

	/**
	 * These keys bind the annotated fields below, and ArtifactStoreUtils sets the same settings
	 * from option values for previews.
	 */
	public static final String BRANCH_EXTRACTION_PATTERN_PARAMETER = "branch-extraction-pattern";
	public static final String REPOSITORY_EXTRACTION_PATTERN_PARAMETER = "repository-extraction-pattern";
	public static final String REVISION_INTERPRETATIONS_PARAMETER = "revision-interpretations";
	public static final String PREFIX_EXTRACTION_PATTERN_PARAMETER = "prefix-extraction-pattern";
	public static final String IGNORE_EXTRACTION_FAILURES_PARAMETER = "ignore-extraction-failures";
	public static final String IGNORE_CHANGES_OLDER_THAN_PARAMETER = "ignore-changes-older-than";
	public static final String FILTER_DUPLICATE_ARCHIVES_PER_REVISION = "filter-duplicate-archives-per-revision";
	public static final String REQUIRED_ZIP_FILE_PATTERN = "required-zip-file-pattern";
	public static final String IS_EXTERNAL_STORAGE_PARAMETER = "is-external-storage";

	@StepParameter(value = BRANCH_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String branchExtractionPattern;

	/**
	 * Built from branchExtractionPattern by the first determineBranchName call that has a pattern;
	 * once built, it is reused by every later call.
	 */
	private PatternBasedItemPathExtractor branchExtractor;

	@StepParameter(value = REPOSITORY_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String repositoryExtractionPattern;

	/**
	 * Built on first use by determineRepository and reused afterwards.
	 */
	private PatternBasedItemPathExtractor repositoryExtractor;

	/**
	 * When null, createCommitResolver falls back to creation-timestamp revisions instead of
	 * compiling a resolver.
	 */
	@StepParameter(value = REVISION_INTERPRETATIONS_PARAMETER, optional = true)
	private @Nullable CompoundCommitResolverDescriptor compoundCommitResolverDescriptor;

	@StepParameter(value = PREFIX_EXTRACTION_PATTERN_PARAMETER, optional = true)
	private String prefixExtractionPattern;

	/**
	 * Built on first use by determineFilePrefix and reused afterwards.
	 */
	private PatternBasedItemPathExtractor prefixExtractor;

	/**
	 * Only consumed as the second argument when compiling the resolver descriptor in
	 * createCommitResolver.
	 */
	@StepParameter(value = IGNORE_EXTRACTION_FAILURES_PARAMETER, optional = true)
	private boolean allowExtractionFailures;

	@StepParameter(value = FILTER_DUPLICATE_ARCHIVES_PER_REVISION, optional = true)
	private boolean filterDuplicateArchivesPerRevision = false;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * Holds raw regex strings; getRequiredZipFilePatterns compiles them on every call.
	 */
	@StepParameter(value = REQUIRED_ZIP_FILE_PATTERN, optional = true)
	private final List<String> requiredZipFilePatterns = new ArrayList<>();

	/**
	 * Null means no age limit; getIgnoreChangesOlderThan exposes it as an Optional.
	 */
	@StepParameter(value = IGNORE_CHANGES_OLDER_THAN_PARAMETER, optional = true)
	private @Nullable Duration ignoreChangesOlderThan = null;

	@StepParameter(value = IS_EXTERNAL_STORAGE_PARAMETER, optional = true)
	private boolean isExternalStorage = false;

	private ExternalAccount externalAccount;
	private String pathSuffix;
	private ExternalAccountIndex externalAccountIndex;
	private ProjectConfiguration projectConfiguration;

	@StepParameter(value = FOREIGN_CONNECTOR_IDENTIFIER, optional = true)
	private String foreignConnectorIdentifier;

	/**
	 * Read only through foreignCommitTreeSupplier, never directly.
	 */
	@IndexAccess.Dynamic(value = EIndexAccessMode.READ_ONLY, placeholder = FOREIGN_COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex foreignCommitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DeferredArtifactsIndex deferredArtifactsIndex;

	/**
	 * The lambda reads foreignCommitTreeIndex when it is first invoked, not when the object is
	 * built, so the index can be injected or set through setForeignCommitTreeIndex after
	 * construction. Memoizing shares one loaded tree between all resolvers that
	 * createCommitResolver builds.
	 */
	private final SupplierWithException<ICommitTree, StorageException> foreignCommitTreeSupplier = SupplierWithException
			.memoize(() -> foreignCommitTreeIndex.loadTree());

	protected String getForeignConnectorIdentifier() {
		return foreignConnectorIdentifier;
	}

	/**
	 * Initialize from information from the connector
	 */
	public void setProjectConfiguration(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
	}

	/**
	 * Initialize transient fields
	 */
	public void completeInfo(ExternalAccount externalAccount, String pathSuffix, ExternalAccountIndex externalAccountIndex) throws StorageException, ProjectConfigurationException {
		this.externalAccount = externalAccount;
		this.externalAccountIndex = externalAccountIndex;
		// An empty suffix becomes null, so hasPathSuffix is false for both "" and null.
		this.pathSuffix = StringUtils.nullIfEmpty(pathSuffix);

		// Normalizing here lets an empty option disable extraction instead of building an
		// extractor from an empty pattern. Patterns passed to the setters after this call are not
		// normalized.
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);
		repositoryExtractionPattern = StringUtils.nullIfEmpty(repositoryExtractionPattern);
	}

	public ExternalAccount getExternalAccount() {
		return externalAccount;
	}

	public boolean hasPathSuffix() {
		return this.pathSuffix != null;
	}

	public String getPathSuffix() {
		return pathSuffix;
	}

	public boolean isExternalStorage() {
		return isExternalStorage;
	}

	/**
	 * Creates fresh in-memory deferred-artifact and revision indexes, replacing any injected ones,
	 * then lets the subclass do the same for its own indexes.
	 */
	public final void initializeInMemoryIndexes() {
		this.deferredArtifactsIndex = new DeferredArtifactsIndex(new InMemoryStore());
		this.repositoryRevisionIndex = new RepositoryRevisionIndex();
		initializeBackendInMemoryIndexes();
	}

	/**
	 * Backends may initialize their own in-memory indexes.
	 */
	protected abstract void initializeBackendInMemoryIndexes();

	public DeferredArtifactsIndex getDeferredArtifactsIndex() {
		return deferredArtifactsIndex;
	}

	/**
	 * Attempts to extract the branch name from the provided {@code fullPath}. If no extraction pattern is provided,
	 * the {@code defaultBranchName} is used as a fallback.
	 */
	public String determineBranchName(String fullPath, String defaultBranchName) throws RepositoryException, ExtractionFailedException {
		// With no pattern, the path is ignored: for example, defaultBranchName "main" is returned
		// whatever fullPath is.
		if (branchExtractionPattern == null) {
			return defaultBranchName;
		}
		if (branchExtractor == null) {
			branchExtractor = PatternBasedItemPathExtractor.create(branchExtractionPattern, "branch name");
		}
		// Unlike determineRepository and determineFilePrefix, a failed match propagates here as
		// ExtractionFailedException.
		return branchExtractor.extractFrom(fullPath);
	}

	/**
	 * Attempts to extract the repository name from the provided {@code fullPath}. If no extraction pattern is provided,
	 * the {@link Optional#empty()} is returned.
	 */
	public Optional<String> determineRepository(String fullPath) throws RepositoryException {
		if (repositoryExtractionPattern == null) {
			return Optional.empty();
		}
		if (repositoryExtractor == null) {
			repositoryExtractor = PatternBasedItemPathExtractor.create(repositoryExtractionPattern, "repository name");
		}
		// A path that does not match yields empty, the same as having no pattern, so callers
		// cannot tell the two cases apart.
		try {
			return Optional.of(repositoryExtractor.extractFrom(fullPath));
		} catch (ExtractionFailedException e) {
			return Optional.empty();
		}
	}

	/**
	 * Creates a {@link IArtifactStoreCommitResolver} from the {@link #compoundCommitResolverDescriptor}, or a
	 * {@link CommitFromItemCreationResolver} if none is configured.
	 */
	public IArtifactStoreCommitResolver createCommitResolver(@Nullable String connectionIdentifier) throws RepositoryException {
		// The default resolver needs no context and takes revisions from item creation timestamps.
		if (compoundCommitResolverDescriptor == null) {
			return new CommitFromItemCreationResolver();
		}
		try {
			return compoundCommitResolverDescriptor
					.compile(new RevisionInterpretationContext(
									externalAccountIndex,
									prepareForeignRepository(connectionIdentifier),
									foreignConnectorIdentifier,
									foreignCommitTreeSupplier.withOtherException(RepositoryException::new),
									getArtifactStoreCommitResolutionCacheIndex(),
									getRepositoryRevisionIndex()),
							allowExtractionFailures);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Without a foreign identifier, returns every configured connector except the calling one that
	 * has a repository type, keyed by identifier. For example, connectors A (git), B (no type) and
	 * C with connectionIdentifier "C" give {A: git}. With a foreign identifier, returns that
	 * single connector, or throws if no connector with that identifier has a repository type.
	 */
	private Map<String, ERepositoryConnector> prepareForeignRepository(@Nullable String connectionIdentifier) throws StorageException, RepositoryException {
		if (this.foreignConnectorIdentifier == null) {
			Map<String, ERepositoryConnector> typesById = new HashMap<>();
			for (ConnectorConfiguration connector : getConnectorConfigurations()) {
				// A null connectionIdentifier matches no identifier, so no connector is skipped.
				if (connector.getIdentifier().equals(connectionIdentifier)) {
					continue;
				}
				connector.getRepositoryType().ifPresent(repositoryType ->
						typesById.put(connector.getIdentifier(), repositoryType));
			}
			return typesById;
		}
		// If several connectors share the identifier, the first one in configuration order that
		// has a repository type wins.
		ERepositoryConnector type = getConnectorConfigurations().stream()
				.filter(connectorConfiguration -> connectorConfiguration.getIdentifier()
						.equals(foreignConnectorIdentifier))
				.map(ConnectorConfiguration::getRepositoryType)
				.filter(Optional::isPresent).map(Optional::get)
				.findFirst()
				.orElseThrow(() -> new RepositoryException("Connector with identifier " + foreignConnectorIdentifier + " must be a repository connector."));
		return Map.of(foreignConnectorIdentifier, type);
	}


	/**
	 * Attempts to extract a prefix from the provided {@code fullPath}. If no extraction pattern is provided,
	 * the {@link Optional#empty()} is returned.
	 */
	public Optional<String> determineFilePrefix(String fullPath) throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		}
		if (prefixExtractor == null) {
			prefixExtractor = PatternBasedItemPathExtractor.create(prefixExtractionPattern, "prefix");
		}
		try {
			return Optional.of(prefixExtractor.extractFrom(fullPath));
		} catch (ExtractionFailedException e) {
			return Optional.empty();
		}
	}

	/**
	 * Supplies the resolution cache that is handed into every RevisionInterpretationContext.
	 */
	protected abstract ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex();

	private RepositoryRevisionIndex getRepositoryRevisionIndex() {
		return repositoryRevisionIndex;
	}

	protected abstract <T extends ArchiveIndexBase> T getArchiveIndex();

	protected abstract GlobalArchiveContentIndexBase getGlobalArchiveContentIndex();

	/**
	 * Without setProjectConfiguration there are no connectors: prepareForeignRepository then
	 * returns an empty map, or throws when a foreign identifier is set.
	 */
	private List<ConnectorConfiguration> getConnectorConfigurations() {
		if (projectConfiguration == null) {
			return Collections.emptyList();
		}
		return projectConfiguration.getConnectors();
	}

	/**
	 * @return If given, the age beyond which changes are ignored
	 */
	public Optional<Duration> getIgnoreChangesOlderThan() {
		return Optional.ofNullable(ignoreChangesOlderThan);
	}

	/**
	 * Setting a pattern here does not discard an extractor already built from the previous
	 * pattern.
	 */
	public void setBranchExtractionPattern(String branchExtractionPattern) {
		this.branchExtractionPattern = branchExtractionPattern;
	}

	@VisibleForTesting
	public void setRepositoryExtractionPattern(String repositoryExtractionPattern) {
		this.repositoryExtractionPattern = repositoryExtractionPattern;
	}

	public void setRawRevisionResolvers(@Nullable CompoundCommitResolverDescriptor compoundCommitResolverDescriptor) {
		this.compoundCommitResolverDescriptor = compoundCommitResolverDescriptor;
	}

	public void setPrefixExtractionPattern(String prefixExtractionPattern) {
		this.prefixExtractionPattern = prefixExtractionPattern;
	}

	public void setAllowExtractionFailures(boolean allowExtractionFailures) {
		this.allowExtractionFailures = allowExtractionFailures;
	}

	public void setIsExternalStorage(boolean isExternalStorage) {
		this.isExternalStorage = isExternalStorage;
	}

	public boolean isFilterDuplicateArchivesPerRevision() {
		return filterDuplicateArchivesPerRevision;
	}

	public BranchAnalysisStateIndex getBranchAnalysisStateIndex() {
		return branchAnalysisStateIndex;
	}

	/**
	 * Must be called before the first resolver loads the tree, because the memoized supplier keeps
	 * whatever it loaded first.
	 */
	public void setForeignCommitTreeIndex(CommitTreeIndex foreignCommitTreeIndex) {
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	public String getBranchExtractionPattern() {
		return branchExtractionPattern;
	}

	/**
	 * @return list of compiled pattern which all must be matched by a key in order to be included in the keys to be processed
	 */
	public List<Pattern> getRequiredZipFilePatterns() {
		// An invalid regex surfaces here as a PatternSyntaxException on each call, not when the
		// parameter is set.
		return CollectionUtils.map(requiredZipFilePatterns, Pattern::compile);
	}

	/**
	 * @return The name of the repository or bucket.
	 */
	public abstract String getRepositoryOrBucketName();

	/**
	 * @return the {@link ArtifactIncludeExcludePatterns} for this repository.
	 */
	public abstract ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns();

	/**
	 * Set the repository or bucket name from the connector configuration.
	 */
	public abstract void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration);

	public abstract void setRepositoryOrBucketName(String repositoryOrBucketName);

	/**
	 * Set the include and exclude item- and folder name patterns from the connector configuration.
	 */
	public abstract void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration);

}
