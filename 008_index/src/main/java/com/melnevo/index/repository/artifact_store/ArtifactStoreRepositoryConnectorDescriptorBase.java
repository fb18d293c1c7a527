/*
 * Abstract base descriptor for connectors that read uploaded archives from an artifact store. It
 * exposes the path-extraction options as configuration and turns them into trigger parameters. In
 * initInternal it combines the timestamp pattern and interpretation into a
 * CompoundCommitResolverDescriptor. configureIndices, setConnectorParameters, validate and
 * validateRevision all dereference that descriptor, so initInternal must run before them. When the
 * resolver references another connector, its commit tree stands in for the foreign one; otherwise
 * a dummy commit tree index is created and used. Subclasses supply the archive index, connection
 * check, bucket or repository name, exclude patterns, repository info and client.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.EmptyCommitTree;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolver;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.RevisionInterpretationContext;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base descriptor for connectors to artifact stores.
 */
public abstract class ArtifactStoreRepositoryConnectorDescriptorBase<T extends ArtifactStoreRepositoryInfoBase> extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * Passed to the superclass constructor as the default branch.
	 */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/**
	 * With the default pattern, a path like uploads/main/1700000000-abc123/x/y/file.zip yields the
	 * branch main. The value is forwarded as a trigger parameter and is also set on the repository
	 * info in fetchBranches.
	 */
	@ConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name " +
			"from the full path. A regex pattern with exactly one capturing group. The group is used to find "
			+ "the branch name from the archive's path.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String branchExtractionPattern = "uploads/([^/]+)/\\d+(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";

	/**
	 * Empty by default; it is still checked in validateRegexPatterns and forwarded unchanged as a
	 * trigger parameter.
	 */
	@ConfigExposed(name = "Repository Extraction Pattern", description = "Pattern used to extract the repository name " +
			"from the full path. A regex pattern with exactly one capturing group. The group is used to find "
			+ "the repository name from the archive's path.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String repositoryExtractionPattern = "";

	/**
	 * With the default pattern, the path uploads/main/1700000000-abc123/x/y/file.zip yields
	 * 1700000000. initInternal pairs this with timestampInterpretation to build the resolver
	 * descriptor.
	 */
	@Deprecated
	@ConfigExposed(name = TIME_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the timestamp "
			+ "or revision from the full path. A regex pattern with exactly one capturing group. The group is used to find the "
			+ "timestamp name from the archive's path. If this is empty, the creation date from the artifact store will be used.",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String timestampExtractionPattern = "uploads/[^/]+/(\\d+)(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";

	/**
	 * A zero duration means no limit: setConnectorParameters then omits the
	 * ignore-changes-older-than parameter entirely. The default is 14 days.
	 */
	@ConfigExposed(name = "Max Change Detection Age", description = "Normally Melnevo will detect "
			+ "changes to the history of the artifact store downloads for an unlimited amount of time. "
			+ "Add a duration here, after which Melnevo will stop looking for changes in commits that are "
			+ "older than the given timespan.",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.DAYS)
	protected Duration ignoreChangesOlderThan = Duration.ofDays(14);

	/**
	 * Second half of the pair given to the resolver descriptor; the default treats the extracted
	 * value as a Unix timestamp in milliseconds.
	 */
	@Deprecated
	@ConfigExposed(name = TIMESTAMP_INTERPRETATION_OPTION, description = "Describes how to interpret the "
			+ "value from timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time "
			+ "format descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, "
			+ "'svn:account-name' to interpret the value as a Subversion revision, " +
			"'git:account-name' to interpret the value as a git commit hash for a repository using the"
			+ " 'File System' connector,"
			+ "and 'connector:connector-identifier' to interpret the value as a revision of a connector in the same " +
			"project."
			+ "For 'connector:connector-identifier', the part after the colon is optional, i.e., 'connector' is also " +
			"valid."
			+ " Please refer for the Melnevo documentation for details.",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String timestampInterpretation = "timestamp:millis";

	/**
	 * The default capturing group spans the whole path, so the complete archive path becomes the
	 * prefix.
	 */
	@ConfigExposed(name = PREFIX_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract an "
			+ "additional prefix that is placed before the name of files extracted from the ZIP files. A regex "
			+ "pattern with exactly one capturing group. The group is used to find "
			+ "the prefix from the archive's path. If this is empty, no prefix will be used.",
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String prefixExtractionPattern = "(.*)";

	/**
	 * Forwarded unchanged as the ignore-extraction-failures trigger parameter; defaults to false.
	 */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try "
			+ "to ignore errors during timestamp extraction according to the given extraction pattern. This can be "
			+ "useful when many non-conforming paths are expected to be analyzed alongside the conforming paths. "
			+ "When this is unchecked, such errors will stop the import until they are corrected "
			+ "(to avoid importing inconsistent data), when checked the non-conforming path will be skipped "
			+ "but all conforming paths will still be imported.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	boolean ignoreExtractionFailures;

	/**
	 * Forwarded unchanged as the filter-duplicate-archives-per-revision trigger parameter.
	 */
	@ConfigExposed(name = "Filter duplicate archives per revision", description =
			"When activated, Melnevo will only keep the newest archive for all archives with the same simple name (without path) "
					+ "that are mapped to the same revision.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	boolean filterDuplicateArchivesPerRevision = false;

	/**
	 * Each entry is checked in validateRegexPatterns and the whole list is passed wrapped as a
	 * single trigger parameter.
	 */
	@ConfigExposed(name = "Required ZIP path patterns", description = "List of patterns (comma separated), "
			+ "for which at least one matching path of a ZIP file must be found. "
			+ "If this is not the case, the revision will be skipped by the connector. "
			+ "This can be used to skip incomplete builds.", changeRequiresReAnalysis = false, multilineText = true, visibility = ConfigExposed.EConfigVisibility.EXPERT)
	List<String> requiredZipFilePatterns = new ArrayList<>();

	/**
	 * Forwarded to the content updater under its option name rather than a kebab-case key.
	 */
	@ConfigExposed(name = "Delete Partitions Without New Uploads", description = "Whether to remove data in "
			+ "partitions that have not been updated in a commit in an upload to S3/Artifactory, instead of keeping "
			+ "it. (off = keep data). ", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public boolean deletePartitionsWithoutNewUploads = true;

	/**
	 * Hidden in the constructor, so it is set only programmatically; it is forwarded as
	 * is-external-storage.
	 */
	@ConfigExposed(name = "Is External Storage", description = "This should only be set by the server.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT) // Not a general option. It should only be set by the server.
	public boolean isExternalStorage = false;

	/**
	 * These names match the ConfigExposed names; the static factory reads the timestamp pattern
	 * and interpretation values from a ConnectorConfiguration using two of them.
	 */
	public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";
	public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";
	public static final String REPOSITORY_EXTRACTION_PATTERN_OPTION = "Repository Extraction Pattern";
	public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";
	public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";
	public static final String DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS = "Delete Partitions Without New Uploads";
	public static final String IS_EXTERNAL_STORAGE_OPTION = "Is External Storage";
	private static final String REQUIRED_ZIP_FILE_PATTERNS_PARAMETER_NAME = "Required ZIP path patterns";


	/**
	 * Stays null until initInternal runs; every method that uses it assumes initialization has
	 * already happened.
	 */
	protected CompoundCommitResolverDescriptor compoundCommitResolverDescriptor;

	protected ArtifactStoreRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType, DEFAULT_BRANCH_NAME);
		// Exposes the annotated fields first, then hides two options: the inherited path suffix
		// and the server-only external storage flag.
		autoExpose();

		hideOption("Path suffix");
		hideOption(IS_EXTERNAL_STORAGE_OPTION);
	}

	@Override
	protected void initInternal() {
		compoundCommitResolverDescriptor = createCompoundCommitResolverDescriptor(timestampExtractionPattern,
				timestampInterpretation);
	}

	/**
	 * Constructs a {@link CompoundCommitResolverDescriptor} from the given connector configuration.
	 * <p>
	 * Returns <code>null</code> if the timestamp extraction pattern or the timestamp interpretation is not set in
	 * the configuration.
	 */
	public static @Nullable CompoundCommitResolverDescriptor createCompoundCommitResolverDescriptor(ConnectorConfiguration connectorConfiguration) {
		// Options are looked up by display name. Only a missing value returns null; an empty
		// string is passed on to the resolver as is.
		String interpretation = connectorConfiguration.getOptionValue(TIMESTAMP_INTERPRETATION_OPTION);
		String extractionPattern = connectorConfiguration.getOptionValue(TIME_EXTRACTION_PATTERN_OPTION);

		if (extractionPattern == null || interpretation == null) {
			return null;
		}

		return createCompoundCommitResolverDescriptor(extractionPattern, interpretation);
	}

	private static CompoundCommitResolverDescriptor createCompoundCommitResolverDescriptor(String timestampExtractionPattern, String timestampInterpretation) {
		// Wraps the pattern and interpretation as one pair, which forms a single interpretation
		// entry.
		return new CompoundCommitResolverDescriptor(Pair.createPair(timestampExtractionPattern, timestampInterpretation));
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		createArchiveIndex(indexCreator);

		// The dummy commit tree is created only when no foreign connector is referenced. Its name
		// must equal the one that setConnectorParameters resolves for foreign-commit-tree in that
		// case.
		if (compoundCommitResolverDescriptor.getReferencedConnectorId().isEmpty()) {
			indexCreator.createProjectIndex(CommitTreeIndex.class, getDummyCommitTreeName());
		}
	}

	/**
	 * A per-project system property overrides the global feature toggle. For ids [A, B] and a
	 * property map {B: false}, the result is false whatever the toggle says. requireNonNull fails
	 * if the property yields no map at all.
	 */
	public static boolean determineDeletePartitionsWithoutUploadsForExternalStorageBackend(List<PublicProjectId> projectIds) {
		Map<PublicProjectId, Boolean> projectSpecificConfigs = Objects.requireNonNull(
				MelnevoSystemProperties.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT.getValue());

		Optional<Boolean> projectSpecificConfig = findProjectSpecificConfiguration(projectIds,
				projectSpecificConfigs);

		return projectSpecificConfig
				.orElseGet(EFeatureToggle.ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE::isEnabled);

	}

	/**
	 * Returns the value for the first project id, in list order, that has an entry. A later id
	 * never overrides an earlier match.
	 */
	private static Optional<Boolean> findProjectSpecificConfiguration(List<PublicProjectId> projectIds, @NonNull Map<PublicProjectId, Boolean> systemPropertyEntries) {
		for (PublicProjectId projectId : projectIds) {
			Boolean configValue = systemPropertyEntries.get(projectId);
			if (configValue != null) {
				return Optional.of(configValue);
			}
		}
		return Optional.empty();
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Each option becomes a kebab-case trigger parameter. Subclass renaming and index
		// placeholders are applied after all of them, and the superclass parameters come last.
		triggerBuilder.setTriggerParameter("branch-extraction-pattern", branchExtractionPattern);
		triggerBuilder.setTriggerParameter("repository-extraction-pattern", repositoryExtractionPattern);

		triggerBuilder.setTriggerParameter("revision-interpretations", ITriggerParameter.of(compoundCommitResolverDescriptor));

		triggerBuilder.setTriggerParameter("prefix-extraction-pattern", prefixExtractionPattern);
		triggerBuilder.setTriggerParameter("ignore-extraction-failures", ignoreExtractionFailures);
		triggerBuilder.setTriggerParameter("filter-duplicate-archives-per-revision",
				filterDuplicateArchivesPerRevision);
		triggerBuilder.setTriggerParameter("required-zip-file-pattern",
				ITriggerParameter.of(requiredZipFilePatterns));

		// For example, Duration.ZERO skips this parameter, while the default of 14 days is passed
		// through.
		if (!ignoreChangesOlderThan.isZero()) {
			triggerBuilder.setTriggerParameter("ignore-changes-older-than", ignoreChangesOlderThan);
		}

		triggerBuilder.setTriggerParameter("is-external-storage", isExternalStorage);

		// Subclasses rename their archive index on this trigger.
		renameArchiveIndex(triggerBuilder);

		Optional<String> repositoryId = compoundCommitResolverDescriptor.getReferencedConnectorId();
		// A referenced connector supplies both its real commit tree and its identifier. Without
		// one, the placeholder points at the dummy tree created in configureIndices.
		if (repositoryId.isPresent()) {
			triggerBuilder.resolveIndexNamePlaceholder("foreign-commit-tree", getCommitTreeName(repositoryId.get()));
			triggerBuilder.setTriggerParameter("foreign-connector-identifier", repositoryId.get());
		} else {
			triggerBuilder.resolveIndexNamePlaceholder("foreign-commit-tree", getDummyCommitTreeName());
		}
		// Uses the same bucket or repository name that getRepositoryUri and fetchBranches rely on.
		triggerBuilder.setTriggerParameter("repository-path", getRepositoryOrBucketName());

		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	@Override
	protected void setContentUpdaterParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator) {
		super.setContentUpdaterParameters(triggerBuilder, triggerCreator);
		// The option name constant itself serves as the parameter key.
		triggerBuilder.setTriggerParameter(DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS, deletePartitionsWithoutNewUploads);
	}

	@Override
	protected void createChangeRetrieverTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.createChangeRetrieverTrigger(triggerCreator);
		// Registers a post-build completeness analysis trigger under the change retriever
		// trigger's name, after the superclass has created that trigger.
		triggerCreator.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);
	}

	@Override
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setChangeRetrieverParameters(trigger);
		// Pairs with the completeness trigger above by making the change retriever's scheduling
		// run post-build completeness.
		trigger.configureScheduling(config -> config.setRunPostBuildCompleteness(true));
	}

	@Override
	protected void setChangePersisterParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setChangePersisterParameters(trigger);
		// Each mapping's second value, a format string, is converted case-insensitively into an
		// EReportFormat before being passed on.
		trigger.setTriggerParameter("report-mapping", ITriggerParameter.of(reportMapping
				.mapSecond(value -> EnumUtils.valueOfIgnoreCase(EReportFormat.class, (String) value))));
	}

	/**
	 * Create the archive index. This has to be implemented by the concrete descriptors.
	 */
	protected abstract void createArchiveIndex(IIndexCreator indexCreator);

	/**
	 * Renames the archive index. This has to be implemented by the concrete descriptors.
	 */
	protected abstract void renameArchiveIndex(TriggerBuilder trigger);

	private String getDummyCommitTreeName() {
		// For example, a commit tree name of x gives dummy-x.
		return "dummy-" + getCommitTreeName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Checks run in this order: inherited checks, regexes, resolver, connection, then exclude
		// patterns. The first exception thrown stops the remaining checks, so the connection is
		// not tried while a pattern is invalid.
		super.validate();
		validateRegexPatterns();
		compoundCommitResolverDescriptor.validate(getContext());
		checkConnection();
		checkZipExcludePattern();
	}

	@VisibleForTesting
	void validateRegexPatterns() throws ConnectorValidationException {
		// The return values are discarded; these calls are made only for the exceptions they throw
		// on invalid input.
		ConnectorUtils.validateAndReturnPattern(branchExtractionPattern, BRANCH_EXTRACTION_PATTERN_OPTION);
		ConnectorUtils.validateAndReturnPattern(repositoryExtractionPattern, REPOSITORY_EXTRACTION_PATTERN_OPTION);
		ConnectorUtils.validateAndReturnPattern(prefixExtractionPattern, PREFIX_EXTRACTION_PATTERN_OPTION);
		ConnectorUtils.validateAndReturnPatterns(requiredZipFilePatterns, REQUIRED_ZIP_FILE_PATTERNS_PARAMETER_NAME);
	}

	private void checkZipExcludePattern() throws ConnectorValidationException {
		// Each exclude pattern is parsed according to the pattern type. The switch has no default
		// branch, so any other type checks nothing.
		for (String pattern : getExcludePatterns()) {
			try {
				switch (getExcludePatternType()) {
					case ANT:
						AntPatternUtils.convertPattern(pattern, false);
						break;
					case REGEX:
						Pattern.compile(pattern);
						break;
				}
			} catch (PatternSyntaxException e) {
				// Only PatternSyntaxException is wrapped here, and its message names the pattern
				// that failed.
				throw new ConnectorValidationException(
						"Failed to parse pattern '" + pattern + "': " + e.getMessage(), e);
			}
		}
	}

	protected abstract void checkConnection() throws ConnectorValidationException;

	@Override
	protected boolean validateRevision(String revision) {
		// Revisions of a referenced connector cannot be checked locally, so any value is accepted.
		if (compoundCommitResolverDescriptor.getReferencedConnectorId().isPresent()) {
			return true;
		}

		// Resolves the revision against the default branch with a throwaway context: an empty
		// commit tree, an empty revision index and no maps. try-with-resources closes the resolver
		// either way.
		try (CompoundCommitResolver resolvers = compoundCommitResolverDescriptor.compile(
				new RevisionInterpretationContext(getContext().getExternalAccountProvider(),
						Collections.emptyMap(), null, () -> new EmptyCommitTree(), null,
						new RepositoryRevisionIndex()), true)) {
			return resolvers.resolveCommit(revision, getDefaultBranchName()).hasCommit();
		} catch (RepositoryException e) {
			// A resolution failure counts as an invalid revision rather than an error.
			return false;
		}
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Joins the account URI, the bucket or repository name and the path suffix with slashes,
		// skipping empty parts.
		return parseUri(
				concatenateNonEmptyWithSlash(resolveExternalAccount().uri, getRepositoryOrBucketName(), getPathSuffix()));
	}

	/**
	 * Similar to the URI, this can either be a bucket name or a repository name.
	 */
	protected abstract String getRepositoryOrBucketName();

	/**
	 * Returns all ZIP path exclude patterns as a list of strings.
	 */
	protected abstract List<String> getExcludePatterns();

	/**
	 * Returns the pattern type of the {@link #getExcludePatterns()}.
	 */
	protected EPatternType getExcludePatternType() {
		// Subclasses can override this to have exclude patterns parsed as regexes instead of ANT
		// patterns.
		return EPatternType.ANT;
	}

	@Override
	protected boolean branchingEnabledDefaultValue() {
		// Branching is on by default, which fits branch names extracted from upload paths.
		return true;
	}

	@Override
	protected PairList<String, String> reportMappingDefaultValue() {
		PairList<String, String> reportMappings = new PairList<>();
		for (EReportFormat reportFormat : EReportFormat.values()) {
			reportMappings.add("**/" + reportFormat.name() + "/**", reportFormat.toString());
		}
		return reportMappings;
	}

	@Override
	protected String partitionPatternDefaultValue() {
		// Uses the first path segment as the partition and needs at least two more segments. For
		// example, unit/build42/report.xml gives the partition unit.
		return "([^/]+)\\/[^/]+\\/.*";
	}

	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		Set<String> branches;
		try {
			// Fetching branches contacts the store, so repository and configuration errors are
			// rethrown as validation errors.
			branches = fetchBranches();
		} catch (RepositoryException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}

		// True only when the store currently lists the branch name exactly as given.
		return branches.contains(preselectedUIBranchBeforeTransform);
	}

	private Set<String> fetchBranches()
			throws RepositoryException, ProjectConfigurationException {
		// The info object returned by the subclass is modified in place with the current bucket
		// name and branch pattern before the client uses it.
		var repositoryInfo = getRepositoryInfo();

		repositoryInfo.setRepositoryOrBucketName(getRepositoryOrBucketName());
		repositoryInfo.setBranchExtractionPattern(branchExtractionPattern);
		var client = getClient();

		return client.fetchBranches(repositoryInfo);
	}

	protected abstract T getRepositoryInfo();

	protected abstract SimpleArtifactStoreClientBase<T> getClient() throws ConnectorValidationException;
}
