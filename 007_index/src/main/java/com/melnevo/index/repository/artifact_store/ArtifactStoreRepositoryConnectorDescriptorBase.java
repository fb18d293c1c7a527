/*
 * Abstract connector descriptor for repositories read from an artifact store, where uploaded
 * archives are sorted into branches, revisions and path prefixes by regex options. The options are
 * validated in validate() and passed as trigger parameters to the Artifactory change retriever and
 * content updater steps. The timestamp interpretation decides whether revisions map to another
 * connector's commit tree or to a "dummy-" commit tree index of this connector, and
 * configureIndices and setCommonParameters must agree on that choice. Subclasses supply the
 * archive index, store client, repository info, bucket or repository name, exclude patterns and
 * connection check.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryChangeRetriever;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryContentUpdater;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base configuration block for repositories that are backed by an artifact
 * store.
 */
public abstract class ArtifactStoreRepositoryConnectorDescriptorBase<T extends ArtifactStoreRepositoryInfoBase>
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * Used only to log a timestamp interpretation that cannot be parsed while indices are
	 * configured.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Passed to the superclass as the default branch for revisions whose path yields no branch of
	 * its own.
	 */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** --------------------------------- Options --------------------------------- */

	/**
	 * Whether to delete everything from a partition in an index
	 * (<code>true</code>) if there were no new uploads in that partition. If
	 * <code>false</code>, previous data from the partition is kept until there are
	 * any new uploads to that partition.
	 */
	public static final String DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS = "Delete Partitions Without New Uploads";

	/** The branch extraction Pattern. */
	@ConfigExposed(name = BRANCH_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the branch name from the full path. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the branch name from the archive's path.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String branchExtractionPattern = "uploads/([^/]+)/\\d+(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";

	/** The repository extraction Pattern. */
	@ConfigExposed(name = REPOSITORY_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the repository name from the full path. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the repository name from the archive's path.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String repositoryExtractionPattern = "";

	/** The timestamp extraction Pattern. */
	@ConfigExposed(name = TIME_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the timestamp or revision from the full path. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the timestamp name from the archive's path. "
			+ "If this is empty, the creation date from the artifact store will be used.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String timestampExtractionPattern = "uploads/[^/]+/(\\d+)(?:-[abcdef0-9]+)?/[^/]+/[^/]+/.*";

	/**
	 * Specifies the age of commits in Melnevo (in days). Commits older than this
	 * number of days will be ignored during analysis. If left empty, all changes
	 * (regardless of age) are detected.
	 */
	@ConfigExposed(name = "Max Change Detection Age", description = "Normally Melnevo will detect changes to the history of the artifact store downloads for an unlimited amount of days. "
			+ "Add a number of days here, after which Melnevo will stop looking for changes in commits that are older than the given amount of days. "
			+ "Defaults to 14 days.", visibility = ConfigExposed.EConfigVisibility.ADVANCED, changeRequiresReAnalysis = false)
	protected String ignoreChangesOlderThanDays = "14";

	/** How to interpret the value found by the timestamp extraction. */
	@ConfigExposed(name = TIMESTAMP_INTERPRETATION_OPTION, description = "Describes how to interpret the value from timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time "
			+ "format descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, "
			+ "'connector:repository-identifier' to interpret the value as a revision of a connector in the same project, "
			+ "'svn:account-name' to interpret the value as a Subversion revision, "
			+ "and 'git:account-name' to interpret "
			+ "the value as a git commit hash for a repository using the 'File System' connector.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public String timestampInterpretation = "timestamp:millis";

	/** The prefix extraction Pattern. */
	@ConfigExposed(name = PREFIX_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract an additional prefix "
			+ "that is placed before the name of files extracted from the ZIP files. "
			+ "A regex pattern with exactly one capturing group. The group is used to find the prefix from the archive's path. "
			+ "If this is empty, no prefix will be used.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String prefixExtractionPattern = "(.*)";

	/**
	 * Whether extraction failures should be ignored or not.
	 */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore errors during timestamp extraction according to the given extraction pattern. "
			+ "This can be useful when many non-conforming paths are expected to be analyzed alongside the conforming paths. "
			+ "When this is unchecked, such errors will stop the import until they are corrected (to avoid importing inconsistent data), "
			+ "when checked the non-conforming path will be skipped but all conforming paths will still be imported.", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	boolean ignoreExtractionFailures;

	/**
	 * Whether to only analyze the newest duplicate archive in each revision or not.
	 */
	@ConfigExposed(name = "Filter duplicate archives per revision", description = "When activated, Melnevo will only keep the newest archive for all archives "
			+ "with the same simple name (without path) that are mapped to the same revision.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	boolean filterDuplicateArchivesPerRevision = false;

	/**
	 * List of regular expressions for which at least one matching ZIP file path
	 * must be found in the revision, otherwise the revision will be skipped by the
	 * connector. This can be used to skip incomplete builds.
	 */
	@ConfigExposed(name = "Required ZIP path patterns", description = "List of patterns (comma separated), for which at least one matching path of a ZIP file must be found. "
			+ "If this is not the case, the revision will be skipped by the connector. This can be used to skip incomplete builds.", changeRequiresReAnalysis = false, multilineText = true, visibility = ConfigExposed.EConfigVisibility.EXPERT)
	List<String> requiredZipFilePatterns = new ArrayList<>();

	/**
	 * Whether to remove data in partitions without new uploads. The default is
	 * given by {@link #getDeletePartitionsWithoutNewUploadsDefault()}.
	 */
	@ConfigExposed(name = DELETE_PARTITIONS_WITHOUT_NEW_UPLOADS, description = "Whether to remove data in partitions that have not been updated in a commit in an upload to S3/Artifactory, instead of keeping it. "
			+ "(off = keep data)", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public boolean deletePartitionsWithoutNewUploads = getDeletePartitionsWithoutNewUploadsDefault();

	/** Branch extraction pattern option */
	public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";

	/** Time extraction pattern option */
	public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";

	/** Repository extraction pattern option */
	public static final String REPOSITORY_EXTRACTION_PATTERN_OPTION = "Repository Extraction Pattern";

	/** Prefix extraction pattern option */
	public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";

	/** Time interpretation extraction pattern option */
	public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";

	/** Override if default needs be different. */
	protected boolean getDeletePartitionsWithoutNewUploadsDefault() {
		// This method is called from a field initializer while the base constructor runs, before
		// subclass fields are assigned, so an override must not depend on subclass state.
		return true;
	}

	/** Constructor */
	protected ArtifactStoreRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		// By the time autoExpose runs, every option field above already holds its initializer
		// value, so the exposed options start from these defaults.
		super(connectorType, DEFAULT_BRANCH_NAME);
		autoExpose();
		// The path suffix is hidden from the options UI, but getRepositoryUri still appends it to
		// the URI.
		hideOption("Path suffix");
		// The partition-deletion consistency validator is registered each time a descriptor of
		// this kind is constructed.
		ConnectorUtils.registerConnectorConsistencyValidator(DeletePartitionsWithoutUploadsConnectorConsistencyChecker.getInstance());
	}


	/**
	 * The archive index is created first. A commit tree index is then created only when the
	 * timestamp interpretation names no other connector, because setCommonParameters points the
	 * trigger's "foreign-commit-tree" at that same dummy name.
	 */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		this.createArchiveIndex(indexCreator);
		try {
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isEmpty()) {
				indexCreator.createProjectIndex(CommitTreeIndex.class, this.getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			// A descriptor that cannot be parsed gets no dummy index here and only a warning. The
			// same parse in setCommonParameters raises ProjectConfigurationException instead.
			LOGGER.warn("Failed to parse referenced connector id from: {}", timestampInterpretation, e);
		}
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// The marker is added only when data of partitions without new uploads must be kept. The
		// guard stops several connectors in one project from adding the same meta-index entry
		// twice.
		if (!deletePartitionsWithoutNewUploads) {
			AnalysisReportIntegrator.PreservePartitionsWithoutNewUploadsEnablementMarker marker =
					new AnalysisReportIntegrator.PreservePartitionsWithoutNewUploadsEnablementMarker();
			if (!triggerCreator.isMetaIndexEntryAlreadyAdded(marker)) {
				triggerCreator.addMetaIndexEntry(marker);
			}
		}
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class;
	}

	/**
	 * All extraction options are forwarded to the trigger under fixed parameter names, which the
	 * retriever and updater steps must read back under the same keys.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder builder, ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// With the default patterns, the path "uploads/main/1700000000000-ab12/x/y/a.zip" yields
		// branch "main" and, through the timestamp pattern, revision "1700000000000". The default
		// "timestamp:millis" then reads that value as epoch milliseconds.
		builder.setTriggerParameter("branch-extraction-pattern", branchExtractionPattern);
		builder.setTriggerParameter("repository-extraction-pattern", repositoryExtractionPattern);
		builder.setTriggerParameter("timestamp-extraction-pattern", timestampExtractionPattern);
		builder.setTriggerParameter("timestamp-interpretation", timestampInterpretation);
		builder.setTriggerParameter("prefix-extraction-pattern", prefixExtractionPattern);
		builder.setTriggerParameter("ignore-extraction-failures", ignoreExtractionFailures);
		builder.setTriggerParameter("filter-duplicate-archives-per-revision", filterDuplicateArchivesPerRevision);
		// The list of required ZIP path regexes is wrapped as a single trigger parameter. An empty
		// list means no revision is skipped for lacking a matching archive.
		builder.setTriggerParameter("required-zip-file-pattern", ITriggerParameter.of(requiredZipFilePatterns));

		// The value is forwarded as text without being parsed here. An empty value sends no
		// parameter, so there is no age limit; the default "14" limits change detection to 14
		// days.
		if (!StringUtils.isEmpty(ignoreChangesOlderThanDays)) {
			builder.setTriggerParameter("ignore-changes-older-than-days", ignoreChangesOlderThanDays);
		}

		// The subclass maps its own archive index, the one created in createArchiveIndex, onto the
		// trigger.
		this.renameArchiveIndex(builder);

		// For an interpretation like "connector:other-repo", "foreign-commit-tree" is bound to the
		// commit tree of "other-repo" and that id is passed on. Otherwise it is bound to this
		// connector's dummy tree, the one configureIndices created.
		try {
			Optional<String> repositoryId =
					ERevisionInterpretationFactory.getReferencedConnectorId(this.timestampInterpretation);
			if (repositoryId.isPresent()) {
				builder.renameIndex("foreign-commit-tree", this.getCommitTreeName(repositoryId.get()));
				builder.setTriggerParameter("foreign-repository-identifier", repositoryId.get());
			} else {
				builder.renameIndex("foreign-commit-tree", this.getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			// Unlike configureIndices, a descriptor that cannot be parsed here aborts trigger
			// configuration.
			throw new ProjectConfigurationException(e);
		}

		builder.setTriggerParameter("repository-name", this.getRepositoryOrBucketName());
		// The superclass parameters are added last, after all artifact-store-specific parameters
		// and index renames.
		super.setCommonParameters(builder, triggerCreator);
	}

	/**
	 * Create archive index.
	 */
	protected abstract void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator);

	/**
	 * Rename the archive index used for the trigger.
	 */
	protected abstract void renameArchiveIndex(TriggerBuilder builder);

	@Override
	protected void createChangeRetrieverTrigger(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.createChangeRetrieverTrigger(triggerCreator);
		// The post-build completeness trigger is keyed by the retriever trigger's name. It pairs
		// with the RUN_POST_BUILD_COMPLETENESS scheduling flag set in
		// setChangeRetrieverParameters.
		triggerCreator.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);
	}

	@Override
	protected void setChangeRetrieverParameters(TriggerBuilder builder) throws ProjectConfigurationException {
		super.setChangeRetrieverParameters(builder);
		// Each mapping's second element, a report format name, is converted to an EReportFormat
		// ignoring case. The path pattern in the first element stays as given.
		builder.setTriggerParameter("report-mapping", ITriggerParameter.of(reportMapping.mapSecond(
				reportFormatName -> EnumUtils.valueOfIgnoreCase(EReportFormat.class, reportFormatName))));
		builder.setSchedulingParameter(ESchedulingParameter.RUN_POST_BUILD_COMPLETENESS, true);
	}

	/** The dummy {@link CommitTreeIndex} name. */
	private String getDummyCommitTreeName() {
		// For a commit tree named "ct", the dummy index is "dummy-ct". The same name is used when
		// the index is created and when the trigger's foreign commit tree is renamed.
		return "dummy-" + getCommitTreeName();
	}

	/**
	 * The checks run in a fixed order: cheap local regex checks first, then the interpretation,
	 * then the connection to the store, then the ZIP patterns. The first failure throws and skips
	 * the rest.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);

		checkTimestampInterpretation();
		checkConnection();
		checkZipExcludePattern();
		checkRequiredZipFilePatterns();

	}

	/** Checks whether a pattern is correct */
	private static void checkExtractionPattern(String patternName, String pattern) throws ConnectorValidationException {
		// An empty pattern passes, since it turns that extraction off. For the timestamp, this
		// means the store's creation date is used.
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid " + patternName + " pattern '" + pattern + "': " + e.getMessage(), e);
		}
	}

	/** Check timestamp interpretation */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			// Interpretations that reference another connector depend on that connector's
			// revisions, so this connector cannot verify them.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				// interpretations referencing another connector are not checked here
				return;
			}
			ERevisionInterpretationFactory.RevisionInterpretationParameters parameters =
					new ERevisionInterpretationFactory.RevisionInterpretationParameters(
							this.getContext().getExternalCredentialsProvider());
			// Building the interpretation from the descriptor is itself the syntax check. A
			// descriptor that cannot be parsed surfaces as RepositoryException and is rethrown as
			// a validation error.
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, parameters);

			// The descriptor is matched case-insensitively against the DATE prefix.
			// "date:YYYY-MM-dd" is rejected, while "date:yyyy-MM-dd" passes, because uppercase Y
			// is the week-based year in Java date patterns.
			if (timestampInterpretation.toLowerCase().startsWith(ERevisionInterpretationFactory.DATE.name().toLowerCase())
					&& timestampInterpretation.contains("Y")) {
				throw new ConnectorValidationException(
						"Found uppercase 'Y' in date pattern '" + timestampInterpretation + "', which refers to the " +
								"week year. You will probably want to use lowercase 'y' instead.");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Checks whether the exclude patterns can be parsed as ant patterns. */
	private void checkZipExcludePattern() throws ConnectorValidationException {
		// Each exclude pattern is converted as an ant pattern only to detect syntax errors. The
		// converted result is discarded.
		for (String pattern : getExcludePatterns()) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						"Failed to parse ant pattern '" + pattern + "': " + e.getMessage(), e);
			}
		}
	}

	/** Checks whether the required ZIP file patterns can be parsed as RegExs */
	private void checkRequiredZipFilePatterns() throws ConnectorValidationException {
		// An empty list passes without any check.
		for (String pattern : requiredZipFilePatterns) {
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						"Invalid regular expression '" + pattern + "' in required ZIP path patterns: " +
								e.getMessage(), e);
			}
		}
	}

	/** Checks the connection. */
	protected abstract void checkConnection() throws ConnectorValidationException;

	@Override
	protected boolean validateRevision(String revision) {
		try {
			// Revisions of a referenced connector are accepted without interpretation, matching
			// checkTimestampInterpretation.
			if (ERevisionInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				return true;
			}
			ERevisionInterpretationFactory.RevisionInterpretationParameters parameters =
					new ERevisionInterpretationFactory.RevisionInterpretationParameters(
							this.getContext().getExternalCredentialsProvider());
			// A revision is valid when the configured interpretation can interpret it for the
			// default branch. Any RepositoryException, whether from building the interpretation or
			// from reading the revision, makes the result false.
			ERevisionInterpretationFactory.createFromDescriptor(timestampInterpretation, parameters)
					.interpretRevision(revision, defaultBranchName);
		} catch (RepositoryException e) {
			return false;
		}

		return true;
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// The URI is built from the credentials' base URI, the bucket or repository name and the
		// hidden path suffix.
		return parseUri(concatenateNonEmptyWithSlash(resolveExternalCredentials().uri,
				getRepositoryOrBucketName(), getPathSuffix()));
	}

	/** Returns the bucket or the repository name */
	protected abstract String getRepositoryOrBucketName();

	/** Returns the exclude patterns. */
	protected abstract List<String> getExcludePatterns();

	@Override
	protected boolean branchingEnabledDefaultValue() {
		// Branching is on by default, because the default branch extraction pattern derives a
		// branch from each upload path.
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

	/**
	 * Overridden to provide a proper default. The default convention is to use the
	 * first path element inside the extracted zip file (the partition) as segment
	 * for the partition and the actual file as element within that partition.
	 */
	@Override
	protected String partitionPatternDefaultValue() {
		// For an extracted entry "moduleA/dir/report.xml", the group yields partition "moduleA".
		// An entry directly under the archive root has no second slash and does not fit the
		// pattern.
		return "([^/]+)\\/[^/]+\\/.*";
	}

	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// The preselected branch counts only if the store currently lists it among the branches
		// extracted from upload paths.
		Set<String> branches;
		try {
			branches = fetchBranches();
		} catch (RepositoryException | ProjectConfigurationException e) {
			// Store or configuration failures while listing branches are reported as validation
			// failures of this connector.
			throw new ConnectorValidationException(e);
		}
		return branches.contains(preselectedUIBranchBeforeTransform);
	}

	/** Fetches all branches from the artifact store. */
	private Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The repository info is filled with the current bucket or repository name and branch
		// pattern before the client is called. The client derives branch names from that info.
		T repositoryInfo = this.getRepositoryInfo();
		repositoryInfo.setRepositoryOrBucketName(this.getRepositoryOrBucketName());
		repositoryInfo.setBranchExtractionPattern(branchExtractionPattern);

		SimpleArtifactStoreClientBase<T> client = this.getClient();
		return client.fetchBranches(repositoryInfo);
	}

	/** Gets the repository info. */
	protected abstract T getRepositoryInfo();

	/** Gets the client. */
	protected abstract SimpleArtifactStoreClientBase<T> getClient() throws ConnectorValidationException;
}
